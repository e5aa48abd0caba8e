/*
 * Runs the user-listing and resolution-date programs against the jira stub server, then checks the
 * CSV files they write or the text they print. The listing programs keep their results in static
 * lists, so clearLists empties them before each test; otherwise users from one test would carry
 * into the next run in the same JVM. Each test assigns its own Stubs, from the seed or from a
 * changed copy via withSeed, and stop closes it afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JiraProgramsTest {
    @TempDir
    Path dir;
    Stubs stubs;

    @BeforeEach
    void clearLists() {
        GetJiraUsersHF.userList.clear();
        GetJiraUsersHF.groupList.clear();
        GetJiraUsersPerProjectHF.userList.clear();
        GetJiraUsersPerProjectHF.groupList.clear();
        GetJiraUsersPerProjectHF.projgroupList.clear();
        GetJiraUsersPerProjectHF.projRoleList.clear();
        GetJiraUsersPerProjectHF.individual.clear();
    }

    @AfterEach
    void stop() {
        stubs.close();
    }

    /**
     * Defaults to the Basic login type; password is the user:password pair.
     */
    private List<String> allUsers(String password) throws Exception {
        return allUsers("Basic", password);
    }

    /**
     * Arguments are scheme, host:port, login type, credentials, separator and output path. The
     * file is read back only after main returns.
     */
    private List<String> allUsers(String loginType, String password) throws Exception {
        Path csv = dir.resolve("users.csv");
        Stubs.run(() -> GetJiraUsersHF.main(new String[] {"http", stubs.host("jira"), loginType, password, ",", csv.toString()}));
        return Files.readAllLines(csv);
    }

    /**
     * Same arguments as allUsers, with the project key PRJ inserted before the output path.
     */
    private List<String> projectUsers(String loginType, String password) throws Exception {
        Path csv = dir.resolve("project.csv");
        Stubs.run(() -> GetJiraUsersPerProjectHF.main(new String[] {"http", stubs.host("jira"), loginType, password, ",", "PRJ", csv.toString()}));
        return Files.readAllLines(csv);
    }

    @Test
    void getJiraUsersWritesTheMembersOfAllGroupsOnceEachSorted() throws Exception {
        stubs = new Stubs();
        // A header and six users, each listed once although some belong to several groups, in
        // ascending order of key and of username alike.
        assertEquals(List.of("key,FullName,username,emailAddress",
                "JIRAUSER10000,Jira Admin,admin,admin@example.com",
                "JIRAUSER10001,Alice Archer,alice,alice@example.com",
                "JIRAUSER10002,Bob Baker,bob,bob@example.com",
                "JIRAUSER10003,Carol Cooper,carol,carol@example.com",
                "JIRAUSER10004,Dave Dalton,dave,dave@example.com",
                "JIRAUSER10005,Erin Evans,erin,erin@example.com"), allUsers("admin:admin123"));
    }

    @Test
    void getJiraUsersPagesThroughMoreGroupsAndMembersThanOneWindow() throws Exception {
        // Adds 120 users, each in its own group together with an existing seeded user, plus one
        // group holding all 120. Both the list of groups and one group's members therefore exceed
        // a single page.
        stubs = Stubs.withSeed(dir, seed -> {
            JSONObject jira = seed.getJSONObject("jira");
            JSONArray many = new JSONArray();
            for (int i = 0; i < 120; i++) {
                String name = String.format("user%03d", i);
                jira.getJSONArray("users").put(new JSONObject().put("key", "K" + name).put("name", name)
                        .put("displayName", "User " + i).put("emailAddress", name + "@example.com"));
                many.put(name);
                jira.getJSONObject("groups").put(String.format("group%03d", i), new JSONArray().put(name).put("alice"));
            }
            jira.getJSONObject("groups").put("many", many);
        });

        List<String> lines = allUsers("admin:admin123");

        // Header, six seeded users and 120 new ones. A skipped or repeated page would change this
        // count or fail the distinct check.
        assertEquals(1 + 6 + 120, lines.size());
        assertEquals(lines.size(), lines.stream().distinct().count());
        // New users follow the seeded six at indexes 7 to 126. The %03d padding makes their text
        // order match their numeric order.
        assertEquals("Kuser000,User 0,user000,user000@example.com", lines.get(7));
        assertEquals("Kuser119,User 119,user119,user119@example.com", lines.get(126));
    }

    @Test
    void aWrongPasswordWritesNoReport() throws Exception {
        stubs = new Stubs();
        Path csv = dir.resolve("users.csv");
        Stubs.run(() -> GetJiraUsersHF.main(new String[] {"http", stubs.host("jira"), "Basic", "admin:wrong", ",", csv.toString()}));
        // A refused sign-in must leave no file behind, not even a header.
        assertFalse(Files.exists(csv));
    }

    @Test
    void anApiTokenSignsInWithTheTokenLoginType() throws Exception {
        stubs = new Stubs();
        // The Token login type gives the same lists: seven lines for all users and six for the
        // project.
        assertEquals(7, allUsers("Token", "admin:jiratoken1").size());
        assertEquals(6, projectUsers("Token", "admin:jiratoken1").size());
        String printed = Stubs.run(() -> GetResolutionDate.main(new String[] {"http", stubs.host("jira"), "Token", "admin:jiratoken1", "PRJ-4"}));
        assertTrue(printed.contains("ResolutionDate:2020-05-20T16:45:00.000+0000\n"), printed);
    }

    @Test
    void aUserWhoseEmailIsHiddenIsListedWithAnEmptyEmail() throws Exception {
        // Removing emailAddress stands for a hidden email. Each such user must still get a row,
        // with an empty last column, from both listing programs.
        stubs = Stubs.withSeed(dir, seed -> {
            JSONArray users = seed.getJSONObject("jira").getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (List.of("bob", "erin").contains(users.getJSONObject(i).getString("name"))) {
                    users.getJSONObject(i).remove("emailAddress");
                }
            }
        });
        assertTrue(allUsers("admin:admin123").contains("JIRAUSER10002,Bob Baker,bob,"));
        List<String> project = projectUsers("Basic", "admin:admin123");
        assertTrue(project.containsAll(List.of("JIRAUSER10002,Bob Baker,bob,", "JIRAUSER10005,Erin Evans,erin,")), project.toString());
        // Header plus five users, with the hidden-email users included.
        assertEquals(6, project.size());
    }

    @Test
    void getJiraUsersPerProjectExpandsGroupActorsAndLooksUpUserActors() throws Exception {
        stubs = new Stubs();
        // admin by the Administrators group, alice, bob and carol by the developers group, erin as a user actor
        // (her search also finds erinadm, listed first)
        assertEquals(List.of("key,FullName,username,emailAddress",
                "JIRAUSER10000,Jira Admin,admin,admin@example.com",
                "JIRAUSER10001,Alice Archer,alice,alice@example.com",
                "JIRAUSER10002,Bob Baker,bob,bob@example.com",
                "JIRAUSER10003,Carol Cooper,carol,carol@example.com",
                "JIRAUSER10005,Erin Evans,erin,erin@example.com"), projectUsers("Basic", "admin:admin123"));
    }

    @Test
    void getResolutionDatePrintsTheIssuesResolutionDate() throws Exception {
        stubs = new Stubs();
        // The date is printed as stored, with milliseconds and offset.
        String printed = Stubs.run(() -> GetResolutionDate.main(new String[] {"http", stubs.host("jira"), "Basic", "admin:admin123", "PRJ-4"}));
        assertTrue(printed.contains("ResolutionDate:2020-05-20T16:45:00.000+0000\n"), printed);
        // PRJ-3 is not resolved
        printed = Stubs.run(() -> GetResolutionDate.main(new String[] {"http", stubs.host("jira"), "Basic", "admin:admin123", "PRJ-3"}));
        // An unresolved issue prints the label with nothing after it.
        assertTrue(printed.contains("ResolutionDate:\n"), printed);
    }
}
