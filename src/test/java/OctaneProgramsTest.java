/*
 * Drives the octane programs, several of which also read the jira or azure stub servers. It then
 * checks their output files, their printed text, and the octane items and users left behind. Two
 * programs keep users in static lists, which start clears alongside each fresh Stubs. The octane
 * helper builds the shared first four arguments (scheme, host:port, client id, secret), appends
 * the rest and calls main by reflection. The item and workspaceUserEmails helpers read state
 * through Stubs.octane, which signs in again on every call, and tests that change the seed close
 * the running servers before calling withSeed.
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

class OctaneProgramsTest {
    @TempDir
    Path dir;
    Stubs stubs;

    @BeforeEach
    void start() throws Exception {
        stubs = new Stubs();
        GetOctaneUsersHF.userList.clear();
        CreateOctaneUsersWSHF.userList.clear();
    }

    @AfterEach
    void stop() {
        stubs.close();
    }

    /**
     * Reflection lets one helper call any program by class name. args is cast to Object so invoke
     * passes it as the single String[] parameter instead of spreading it as varargs.
     */
    private String octane(String program, String secret, String... rest) throws Exception {
        String[] args = new String[4 + rest.length];
        System.arraycopy(new String[] {"http", stubs.host("octane"), "1001_sync_key", secret}, 0, args, 0, 4);
        System.arraycopy(rest, 0, args, 4, rest.length);
        return Stubs.run(() -> Class.forName(program).getMethod("main", String[].class).invoke(null, (Object) args));
    }

    /**
     * Items of workspace 1002 in shared space 1001 of the seed; stories and defects share this one
     * array.
     */
    private static JSONArray seedItems(JSONObject seed) {
        return seed.getJSONObject("octane").getJSONObject("shared_spaces").getJSONObject("1001").getJSONObject("items").getJSONArray("1002");
    }

    /**
     * Linear search by id that throws on an id the seed lacks, so a mistyped id fails during
     * setup.
     */
    private static JSONObject seedItem(JSONObject seed, String id) {
        for (int i = 0; i < seedItems(seed).length(); i++) {
            if (seedItems(seed).getJSONObject(i).getString("id").equals(id)) {
                return seedItems(seed).getJSONObject(i);
            }
        }
        throw new IllegalArgumentException(id);
    }

    /**
     * Uses the same percent-encoded id query as elsewhere; collection selects stories or defects.
     */
    private JSONObject item(String collection, String id) throws Exception {
        return stubs.octane("/workspaces/1002/" + collection + "?query=%22id%20EQ%20" + id + "%22").getJSONArray("data").getJSONObject(0);
    }

    /**
     * Sorted so the assertions do not depend on the order in which the server lists users.
     */
    private List<String> workspaceUserEmails() throws Exception {
        JSONArray users = stubs.octane("/workspaces/1002/workspace_users?fields=email").getJSONArray("data");
        return users.toList().stream().map(u -> (String) ((java.util.Map<?, ?>) u).get("email")).sorted().toList();
    }

    /**
     * Three jira users: the first already in workspace 1002, the second only in the shared space,
     * the third in neither, as the create tests below show.
     */
    private void writeJiraUsers() throws Exception {
        Files.writeString(dir.resolve("jira.csv"), "key,FullName,username,emailAddress\n"
                + "JIRAUSER10001,Alice Archer,alice,alice@example.com\nJIRAUSER10002,Bob Baker,bob,bob@example.com\n"
                + "JIRAUSER10003,Carol Cooper,carol,carol@example.com\n");
    }

    @Test
    void getOctaneUsersWritesTheSharedSpaceUsers() throws Exception {
        Path csv = dir.resolve("octane.csv");
        octane("GetOctaneUsersHF", "OctaneSecret1", "1001", "1002", csv.toString());
        // A header and one row per shared-space user in id order. The name column copies the
        // user's name field, which for 3001 is an email.
        assertEquals(List.of("ID,firstname,lastname,name,email", "3001,Site,Admin,sa@example.com,sa@example.com",
                "3002,Alice,Archer,alice,alice@example.com", "3003,Bob,Baker,bob,bob@example.com",
                "3004,Grace,Green,grace,grace@example.com"), Files.readAllLines(csv));
    }

    @Test
    void getOctaneUsersWritesNoReportOnAWrongSecret() throws Exception {
        Path csv = dir.resolve("octane.csv");
        // The failed sign-in is reported on stdout, and the run ends before the file is created.
        assertTrue(octane("GetOctaneUsersHF", "wrong", "1001", "1002", csv.toString()).contains("Authentication Failed!!!!"));
        assertFalse(Files.exists(csv));
    }

    @Test
    void getOctaneUsersJsonPrintsTheWorkspaceUser() throws Exception {
        // The last argument is the user id. The JSON is taken from the first printed line starting
        // with a brace, and other printed lines are ignored.
        String printed = octane("GetOctaneUsersJson", "OctaneSecret1", "1001", "1002", "3002");
        JSONObject user = new JSONObject(printed.lines().filter(l -> l.startsWith("{")).findFirst().orElseThrow());
        assertEquals("alice@example.com", user.getString("email"));
        assertEquals("3002", user.getString("id"));
    }

    @Test
    void createOctaneUsersWritesTheMissingUsersAndAddsThemToTheWorkspace() throws Exception {
        writeJiraUsers();
        // A sample settings copy with its file paths moved into dir and its urls pointed at these
        // servers.
        Path settings = stubs.settings("CreateOctaneUsersWSHF", dir);
        Stubs.run(() -> CreateOctaneUsersWSHF.main(new String[] {settings.toString()}));

        // Only the two users missing from the workspace are written. Their fields are separated by
        // a comma and a space, unlike the header.
        assertEquals(List.of("key,FullName,username,emailAddress", "JIRAUSER10002, Bob Baker, bob, bob@example.com",
                "JIRAUSER10003, Carol Cooper, carol, carol@example.com"), Files.readAllLines(dir.resolve("OctaneMissingUsers.csv")));
        // bob was in the shared space already: only the workspace role is added, next to his role in 1003
        assertEquals(List.of("alice@example.com", "bob@example.com", "carol@example.com", "grace@example.com", "sa@example.com"), workspaceUserEmails());
        // A total_count of 2 shows the workspace role was added beside the existing one rather
        // than replacing it.
        JSONObject bob = stubs.octane("/users?fields=workspace_roles&query=%22id%20EQ%203003%22").getJSONArray("data").getJSONObject(0);
        assertEquals(2, bob.getJSONObject("workspace_roles").getInt("total_count"));
        JSONObject carol = stubs.octane("/users?fields=name,first_name,last_name&query=%22email%20EQ%20%5Ecarol@example.com%5E%22")
                .getJSONArray("data").getJSONObject(0);
        // The new user is named by the jira username, and the full name is split at its space into
        // first and last name.
        assertEquals("carol Carol Cooper", carol.getString("name") + " " + carol.getString("first_name") + " " + carol.getString("last_name"));
        // no password known from the program's text
        assertEquals(401, stubs.octaneSignIn("carol", "Welcome1"));
    }

    @Test
    void createOctaneUsersReportsARefusedWorkspaceRole() throws Exception {
        writeJiraUsers();
        // workspace 1004 has no workspace role for role 1008
        Path settings = stubs.settings("CreateOctaneUsersWSHF", dir, "theWorkspace", "1004");
        // The refusal is printed per user with the id and workspace, and no success line appears
        // at all.
        String printed = Stubs.run(() -> CreateOctaneUsersWSHF.main(new String[] {settings.toString()}));

        assertTrue(printed.contains("User:alice@example.com;3002->Not Created in workspace->1004"), printed);
        assertFalse(printed.contains("->Created in workspace->"), printed);
    }

    @Test
    void createOctaneUsersOnlyWritesTheDiffWithoutCreate() throws Exception {
        writeJiraUsers();
        // With createSwitch set to report, nothing changes in octane. The diff file still holds
        // the header and two rows, the workspace keeps three users and the shared space four.
        Path settings = stubs.settings("CreateOctaneUsersWSHF", dir, "createSwitch", "report");
        Stubs.run(() -> CreateOctaneUsersWSHF.main(new String[] {settings.toString()}));

        assertEquals(3, Files.readAllLines(dir.resolve("OctaneMissingUsers.csv")).size());
        assertEquals(List.of("alice@example.com", "grace@example.com", "sa@example.com"), workspaceUserEmails());
        assertEquals(4, stubs.octane("/users?fields=name").getInt("total_count"));
    }

    @Test
    void createOctaneUsersNamesNewUsersByEmailWhenSsoFieldIsEmail() throws Exception {
        writeJiraUsers();
        // With SSOField set to EMAIL, a new user's name is the email instead of the username.
        Path settings = stubs.settings("CreateOctaneUsersWSHF", dir, "SSOField", "EMAIL");
        Stubs.run(() -> CreateOctaneUsersWSHF.main(new String[] {settings.toString()}));

        JSONObject carol = stubs.octane("/users?fields=name&query=%22email%20EQ%20%5Ecarol@example.com%5E%22").getJSONArray("data").getJSONObject(0);
        assertEquals("carol@example.com", carol.getString("name"));
    }

    @Test
    void updateResolvedDateSetsTheJiraResolutionDateOnDoneItems() throws Exception {
        // Here 1002 comes before 1001, the reverse of the other updaters' arguments. The rest are
        // the cutoff, the date, resolution and jira id udfs, the collection, then the jira scheme,
        // host, login type, credentials and mode.
        octane("UpdateResolvedDateHF", "OctaneSecret1", "1002", "1001", "2020-01-01T00:00:00-00:00", "resolution_date_udf",
                "resolution_udf", "jira_id_udf", "stories", "http", stubs.host("jira"), "Basic", "admin:admin123", "FIX");

        // The jira value 2020-03-10T12:30:45.000+0000 is stored as 2020-03-10T12:30:45Z, in Z form
        // without milliseconds.
        assertEquals("2020-03-10T12:30:45Z", item("stories", "5001").getString("resolution_date_udf"));
        // not done, and done without a Jira ID
        assertTrue(item("stories", "5002").isNull("resolution_date_udf"));
        assertTrue(item("stories", "5004").isNull("resolution_date_udf"));
    }

    @Test
    void updateResolvedDateInTestModePrintsAndChangesNothing() throws Exception {
        String printed = octane("UpdateResolvedDateHF", "OctaneSecret1", "1002", "1001", "2020-01-01T00:00:00-00:00", "resolution_date_udf",
                "resolution_udf", "jira_id_udf", "stories", "http", stubs.host("jira"), "Basic", "admin:admin123", "TEST");

        // Test mode prints the raw jira value it would have written and leaves the item unchanged.
        assertTrue(printed.contains("Test: JIRA ID: PRJ-1, Octane ID:5001 -->resolution_date_udf Value:2020-03-10T12:30:45.000+0000"), printed);
        assertTrue(item("stories", "5001").isNull("resolution_date_udf"));
    }

    @Test
    void updateOctClosedJiraSetsClosedOnFromResolvedJiraIssues() throws Exception {
        octane("UpdateOctClosedJiraHF", "OctaneSecret1", "1001", "1002", "stories", "jira_id_udf", "admin:admin123", stubs.url.get("jira"),
                "2020-01-01T00:00:00Z", "FIX");

        // Each story's closed_on comes from its resolved issue, and 5003 keeps null.
        assertEquals("2020-03-10T12:30:45Z", item("stories", "5001").getString("closed_on"));
        assertEquals("2020-04-15T08:00Z", item("stories", "5002").getString("closed_on"));
        assertTrue(item("stories", "5003").isNull("closed_on"));
    }

    @Test
    void theItemUpdatersReadEveryPageOfItems() throws Exception {
        // 114 stories and 113 defects, more than one page of 100
        stubs.close();
        // Clones 5001 as 8000 to 8109 and 6001 as 9000 to 9109. Each clone keeps its source's jira
        // or azure id, so each should end with the same values as its source.
        stubs = Stubs.withSeed(dir, seed -> {
            for (int i = 0; i < 110; i++) {
                seedItems(seed).put(new JSONObject(seedItem(seed, "5001").toString()).put("id", String.valueOf(8000 + i)));
                seedItems(seed).put(new JSONObject(seedItem(seed, "6001").toString()).put("id", String.valueOf(9000 + i)));
            }
        });
        octane("UpdateResolvedDateHF", "OctaneSecret1", "1002", "1001", "2020-01-01T00:00:00-00:00", "resolution_date_udf",
                "resolution_udf", "jira_id_udf", "stories", "http", stubs.host("jira"), "Basic", "admin:admin123", "FIX");
        octane("UpdateOctClosedJiraHF", "OctaneSecret1", "1001", "1002", "stories", "jira_id_udf", "admin:admin123", stubs.url.get("jira"),
                "2020-01-01T00:00:00Z", "FIX");
        Path settings = stubs.settings("UpdateJiraSprintToOctaneHF", dir);
        Stubs.run(() -> UpdateJiraSprintToOctaneHF.main(new String[] {",", settings.toString()}));
        octane("UpdateOctClosedAzureHF", "OctaneSecret1", "1001", "1002", "defects", "azure_id_udf", ":azurepat123",
                stubs.url.get("azure") + "/example-org", "2020-01-01T00:00:00Z", "FIX");

        // 8109, the last clone, can only be set if each of the three story updaters read the final
        // page.
        JSONObject last = item("stories", "8109");
        assertEquals("2020-03-10T12:30:45Z", last.getString("resolution_date_udf"));
        assertEquals("2020-03-10T12:30:45Z", last.getString("closed_on"));
        assertEquals("4001", last.getJSONObject("sprint").getString("id"));
        // The last defect clone, set only if the azure updater read its final page.
        assertEquals("2020-05-21T09:15:30.250Z", item("defects", "9109").getString("closed_on"));
    }

    @Test
    void aWrongSecretFailsToAuthenticate() throws Exception {
        // Only the printed failure message is checked.
        String printed = octane("UpdateOctClosedJiraHF", "wrong", "1001", "1002", "stories", "jira_id_udf", "admin:admin123",
                stubs.url.get("jira"), "2020-01-01T00:00:00Z", "FIX");
        assertTrue(printed.contains("Failed to authenticate!!!!"), printed);
    }

    @Test
    void updateJiraSprintToOctaneSetsTheSprintOfThatNameInTheItemsRelease() throws Exception {
        Path settings = stubs.settings("UpdateJiraSprintToOctaneHF", dir);
        Stubs.run(() -> UpdateJiraSprintToOctaneHF.main(new String[] {",", settings.toString()}));

        // One CSV row per jira story, with its sprint name.
        assertEquals(List.of("JiraID,OctaneID,Sprint", "PRJ-1,5001,Sprint 1", "PRJ-2,5002,Sprint 2", "PRJ-3,5003,Sprint 3"),
                Files.readAllLines(dir.resolve("JiraSprintToOctane.csv")));
        assertEquals("4001", item("stories", "5001").getJSONObject("sprint").getString("id"));
        assertEquals("4002", item("stories", "5002").getJSONObject("sprint").getString("id"));
        // Sprint 3 belongs to Release 2, the item to Release 1
        assertTrue(item("stories", "5003").isNull("sprint"));
    }

    @Test
    void updateJiraSprintToOctaneGoesOnPastAnItemWithoutRelease() throws Exception {
        stubs.close();
        // A null release leaves 5001 without a sprint to match, and the run must still go on to
        // 5002.
        stubs = Stubs.withSeed(dir, seed -> seedItem(seed, "5001").put("release", JSONObject.NULL));
        // The sample's OctaneQuery line is replaced by a last_modified filter on the cutoff.
        Path settings = stubs.settings("UpdateJiraSprintToOctaneHF", dir, "OctaneQuery", "last_modified GE ^2020-01-01T00:00:00Z^");
        Stubs.run(() -> UpdateJiraSprintToOctaneHF.main(new String[] {",", settings.toString()}));

        // Header and three rows: the item without a release still appears in the CSV.
        assertEquals(4, Files.readAllLines(dir.resolve("JiraSprintToOctane.csv")).size());
        assertTrue(item("stories", "5001").isNull("sprint"));
        assertEquals("4002", item("stories", "5002").getJSONObject("sprint").getString("id"));
    }
}
