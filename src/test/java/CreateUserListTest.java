import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Writes both exports to fixed paths and checks which Jira users CreateUserList matches to Octane
 * users.
 */
class CreateUserListTest {
    // the fixed Windows paths of CreateUserList are files of exactly these names in the working directory elsewhere
    private final Path octane = Path.of("D:\\MFC_UserExports\\Octaneusers.csv");
    private final Path jira = Path.of("D:\\MFC_UserExports\\Jirausers.csv");

    @AfterEach
    void removeFiles() throws Exception {
        // The paths are fixed and lie outside the temp directory, so they are removed here even
        // when a test fails.
        Files.deleteIfExists(octane);
        Files.deleteIfExists(jira);
    }

    @Test
    void printsTheOctaneMatchOfEachJiraUserAndNoneForAStranger() throws Exception {
        Files.writeString(octane, "ID,firstname,lastname,name,email\n3002,Alice,Archer,alice,alice@example.com\n"
                + "3004,Grace,Green,grace,grace@example.com\n");
        // Zed Quix has no Octane user and Grace has no Jira user, so neither may appear in a
        // match.
        Files.writeString(jira, "key,FullName,username,emailAddress\nJIRAUSER10001,Alice Archer,alice,alice@example.com\n"
                + "JIRAUSER10009,Zed Quix,zq,zq@nowhere.org\n");

        String printed = Stubs.run(() -> CreateUserList.main(new String[0]));

        // Only match lines count, and a line printed more than once counts once.
        List<String> matches = printed.lines().filter(l -> l.contains("-->")).distinct().toList();
        // one line a record, the full name with its space included
        assertEquals(List.of("JIRAUSER10001-->alice@example.com-->100"), matches);
    }
}
