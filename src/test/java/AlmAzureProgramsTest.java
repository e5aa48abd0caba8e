/*
 * Runs the alm, octane and azure update programs and the attachment upload helper against the stub
 * servers that Stubs starts. It then reads the stored records back through Stubs to check what
 * each program wrote. Each test gets a fresh Stubs in start, and stop destroys it. restartWith
 * swaps in servers built from a changed seed, so it has to run before the program under test. The
 * defect, targetCycles and octaneDefect helpers each make a new request after the run, so they see
 * the state the program left. Programs are called through main with positional arguments, wrapped
 * in Stubs.run, which captures what they print.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlmAzureProgramsTest {
    /**
     * Per-test folder for changed seeds, the settings copy, the query-time file and the CSV that
     * the sprint program writes.
     */
    @TempDir
    Path dir;
    /**
     * restartWith replaces this field, so lambdas and helpers read it when they run rather than
     * when they are created; the program then sees the restarted servers.
     */
    Stubs stubs;

    @BeforeEach
    void start() throws Exception {
        // A new server process per test, so each test starts from the unchanged seed unless it
        // calls restartWith.
        stubs = new Stubs();
    }

    @AfterEach
    void stop() {
        // After restartWith this is the replacement process, because restartWith has already
        // closed the first one.
        stubs.close();
    }

    /**
     * Maps id to index id - 1. This holds only while the listing returns defects in seed order
     * with ids 1, 2, 3 and so on.
     */
    private JSONObject defect(int id) throws Exception {
        return stubs.alm("/api/domains/default/projects/CaliberTest/defects").getJSONArray("data").getJSONObject(id - 1);
    }

    /**
     * Each entry of Fields is a Name plus a values list of objects holding a value. This collects
     * those values for the target-rcyc field, and returns an empty list when the field has no
     * values or is absent.
     */
    private List<String> targetCycles(String requirement) throws Exception {
        JSONArray fields = stubs.alm("/rest/domains/default/projects/CaliberTest/requirements/" + requirement).getJSONArray("Fields");
        List<String> cycles = new ArrayList<>();
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("Name").equals("target-rcyc")) {
                fields.getJSONObject(i).getJSONArray("values").forEach(v -> cycles.add(((JSONObject) v).getString("value")));
            }
        }
        return cycles;
    }

    /**
     * Closes the running servers first, so only one process per test stays alive. The change is
     * applied to a fresh parse of the seed file, not to the servers' current state.
     */
    private void restartWith(Consumer<JSONObject> change) throws Exception {
        stubs.close();
        stubs = Stubs.withSeed(dir, change);
    }

    /**
     * Path in the seed JSON to the one alm project the programs are pointed at; it holds its
     * defects, requirements and release-cycles arrays.
     */
    private static JSONObject almProject(JSONObject seed) {
        return seed.getJSONObject("alm").getJSONObject("domains").getJSONObject("default").getJSONObject("CaliberTest");
    }

    /**
     * Filters workspace 1002 defects with a percent-encoded query of the form "id EQ <id>" and
     * takes the first match; getJSONObject(0) throws if nothing matches.
     */
    private JSONObject octaneDefect(String id) throws Exception {
        return stubs.octane("/workspaces/1002/defects?query=%22id%20EQ%20" + id + "%22").getJSONArray("data").getJSONObject(0);
    }

    @Test
    void almUpdateCloseDateCopiesTheSourceDateWhereItDiffers() throws Exception {
        // The assertions show the program copying user-01 into user-02, with 2020-01-01 read
        // through the pattern yyyy-MM-dd as the cutoff on last-modified.
        Stubs.run(() -> ALMUpdateCloseDate.main(new String[] {"http", stubs.host("alm"), "almadmin:AlmPass1", "user-01", "user-02",
                "2020-01-01", "yyyy-MM-dd"}));

        assertEquals("2020-05-03", defect(1).getString("user-02"));
        // dates already agree: left alone; last modified before the date: not read
        assertEquals("2020-06-02 11:00:00", defect(2).getString("last-modified"));
        assertTrue(defect(3).isNull("user-02"));
    }

    @Test
    void almUpdateCloseDateGoesOnPastADefectWithAnUnreadableDate() throws Exception {
        restartWith(seed -> {
            // A value with slashes and a T cannot be parsed by the yyyy-MM-dd pattern, so defect 1
            // has to be skipped instead of ending the run.
            almProject(seed).getJSONArray("defects").getJSONObject(0).put("user-01", "2020/05/03T14:22:11");
            // Clearing defect 2's target makes it differ from its source, so it gets written. Its
            // assertion below proves the run went on past defect 1.
            almProject(seed).getJSONArray("defects").getJSONObject(1).put("user-02", JSONObject.NULL);
        });
        Stubs.run(() -> ALMUpdateCloseDate.main(new String[] {"http", stubs.host("alm"), "almadmin:AlmPass1", "user-01", "user-02",
                "2020-01-01", "yyyy-MM-dd"}));

        assertTrue(defect(1).isNull("user-02"));
        assertEquals("2020-05-04", defect(2).getString("user-02"));
    }

    @Test
    void almUpdateCloseDateEndsOnAWrongPassword() throws Exception {
        // The preemptive 30-second limit makes the test fail instead of hang if the program does
        // not return after the refused sign-in.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Stubs.run(() -> ALMUpdateCloseDate.main(
                new String[] {"http", stubs.host("alm"), "almadmin:wrong", "user-01", "user-02", "2020-01-01", "yyyy-MM-dd"})));
        assertTrue(defect(1).isNull("user-02"));
    }

    /**
     * Seeds the query-time file with the start date and writes a settings copy with its Fix key
     * set to fix. It then runs the program with a comma separator and returns the summary CSV
     * lines.
     */
    private List<String> runSprintToAlm(String fix) throws Exception {
        Files.writeString(dir.resolve("JiraQueryTime.txt"), "2020-01-01\n");
        Path settings = stubs.settings("UpdateJiraSprintToALMHF", dir, "Fix", fix);
        Stubs.run(() -> UpdateJiraSprintToALMHF.main(new String[] {",", settings.toString()}));
        return Files.readAllLines(dir.resolve("JiraSprintToALM.csv"));
    }

    /**
     * Whatever the mode, the summary must list both seeded stories, the second with its two
     * sprints joined by |. The query-time file is returned for date checks.
     */
    private Path sprintToAlm(String fix) throws Exception {
        assertEquals(List.of("JiraID,ALMID,Sprint", "PRJ-1,101,Sprint 1", "PRJ-2,102,Sprint 1|Sprint 2"), runSprintToAlm(fix));
        return dir.resolve("JiraQueryTime.txt");
    }

    @Test
    void updateJiraSprintToAlmSetsTheCyclesOfTheSprintsAndTheSyncDate() throws Exception {
        Path queryTime = sprintToAlm("FIX");

        // not Sprint 10, whose name starts with Sprint 1
        assertEquals(List.of("1101"), targetCycles("101"));
        assertEquals(List.of("1101", "1102"), targetCycles("102"));
        // PRJ-5 was updated before the date
        assertEquals(List.of(), targetCycles("103"));
        // Yesterday in local time, computed as now minus one day of milliseconds (86400000). After
        // a clean FIX run the program stores this as the next start date.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        assertEquals(yesterday, Files.readString(queryTime));
    }

    @Test
    void updateJiraSprintToAlmWithoutFixOnlyWritesTheSummary() throws Exception {
        Path queryTime = sprintToAlm("TEST");

        // With Fix set to TEST no cycle is written, and the query-time file keeps its seeded text,
        // trailing newline included.
        assertEquals(List.of(), targetCycles("101"));
        assertEquals("2020-01-01\n", Files.readString(queryTime));
    }

    @Test
    void updateJiraSprintToAlmKeepsTheTargetCyclesWhenNoCycleHasTheSprintsName() throws Exception {
        restartWith(seed -> {
            // After the rename no cycle is named Sprint 1. Requirement 101 therefore keeps the
            // seeded 1103, and 102 gets only 1102 from Sprint 2.
            almProject(seed).getJSONArray("release-cycles").getJSONObject(0).put("name", "Sprint One");
            almProject(seed).getJSONArray("requirements").getJSONObject(0).put("target-rcyc", new JSONArray().put("1103"));
        });
        sprintToAlm("FIX");

        assertEquals(List.of("1103"), targetCycles("101"));
        assertEquals(List.of("1102"), targetCycles("102"));
    }

    @Test
    void updateJiraSprintToAlmTakesNoStoryWithoutAnAlmIdField() throws Exception {
        // Without the names entry for customfield_10100 no story yields an alm id, so the CSV
        // holds only its header.
        restartWith(seed -> seed.getJSONObject("jira").getJSONObject("names").remove("customfield_10100"));

        assertEquals(List.of("JiraID,ALMID,Sprint"), runSprintToAlm("FIX"));
        assertEquals(List.of(), targetCycles("101"));
    }

    @Test
    void updateJiraSprintToAlmKeepsTheSyncDateWhenAnUpdateFails() throws Exception {
        // Removing the second requirement makes the update for 102 fail. 101 is still set, but the
        // sync date must stay at its seeded value.
        restartWith(seed -> almProject(seed).getJSONArray("requirements").remove(1));
        Path queryTime = sprintToAlm("FIX");

        assertEquals(List.of("1101"), targetCycles("101"));
        assertEquals("2020-01-01\n", Files.readString(queryTime));
    }

    @Test
    void updateJiraSprintToAlmPagesThroughMoreStoriesThanOneWindow() throws Exception {
        // 113 stories: three windows of 50, none overlapping
        restartWith(seed -> {
            JSONArray issues = seed.getJSONObject("jira").getJSONArray("issues");
            // Adds 110 copies of the first story, keyed PRJ-200 to PRJ-309 with matching alm ids,
            // each paired with a new requirement that has no target cycles.
            for (int i = 200; i < 310; i++) {
                // Copying through the text makes each clone independent, so its edits leave the
                // first story untouched.
                JSONObject story = new JSONObject(issues.getJSONObject(0).toString()).put("id", 20000 + i).put("key", "PRJ-" + i);
                story.getJSONObject("fields").put("customfield_10100", String.valueOf(i));
                issues.put(story);
                almProject(seed).getJSONArray("requirements")
                        .put(new JSONObject().put("id", String.valueOf(i)).put("name", "Story " + i).put("target-rcyc", new JSONArray()));
            }
        });

        List<String> lines = runSprintToAlm("FIX");

        // Header, the two seeded stories and 110 copies. A repeated window would push the count
        // above this and a skipped one below it, and the distinct check catches overlap.
        assertEquals(1 + 2 + 110, lines.size());
        assertEquals(lines.size(), lines.stream().distinct().count());
        // Index 112 is the last line, so it shows the final window was read to its end.
        assertEquals("PRJ-309,309,Sprint 1", lines.get(112));
        assertEquals(List.of("1101"), targetCycles("309"));
    }

    @Test
    void updateOctClosedAzureSetsClosedOnFromTheWorkItemsClosedDate() throws Exception {
        // After the octane credentials and ids come the udf holding the azure id, the azure
        // credential, the organisation url, the cutoff and FIX mode.
        Stubs.run(() -> UpdateOctClosedAzureHF.main(new String[] {"http", stubs.host("octane"), "1001_sync_key", "OctaneSecret1",
                "1001", "1002", "defects", "azure_id_udf", ":azurepat123", stubs.url.get("azure") + "/example-org", "2020-01-01T00:00:00Z", "FIX"}));

        // The work item's ClosedDate is stored with its milliseconds kept.
        assertEquals("2020-05-21T09:15:30.250Z", octaneDefect("6001").getString("closed_on"));
        // work item 12 has no ClosedDate
        assertEquals("2020-05-02T00:00:00Z", octaneDefect("6002").getString("closed_on"));
    }

    @Test
    void azureAttachmentsPrintsTheEncodedFileName() throws Exception {
        // Runs with no arguments and checks only the first printed line, where the file name's
        // leading # appears percent-encoded as %23.
        assertTrue(Stubs.run(() -> AzureAttachments.main(new String[0])).startsWith("%23Test.png\n"));
    }

    /**
     * Opens the upload connection through the program's own helper and writes the body. The
     * caller's getResponseCode is what completes the request.
     */
    private HttpURLConnection upload(String pat, byte[] body) throws Exception {
        HttpURLConnection connection = AzureAttachments.apiConnectionAttachments(pat,
                new URL(stubs.url.get("azure") + "/example-org/_apis/wit/attachments?fileName=Test.png&api-version=6.0"));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }

    @Test
    void apiConnectionAttachmentsUploadsTheBodyWithThePat() throws Exception {
        // Includes a byte above 127 and zero bytes, so any text decoding on the way would change
        // the round-tripped body.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        HttpURLConnection connection = upload("azurepat123", png);

        assertEquals(201, connection.getResponseCode());
        // The upload response names where the server stored the body. Reading it back with basic
        // auth of an empty user and the same credential must return the same bytes.
        String stored = new JSONObject(new String(connection.getInputStream().readAllBytes())).getString("url");
        HttpResponse<byte[]> read = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(stored))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(":azurepat123".getBytes())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(png, read.body());
        // A second upload with another credential gets 401, which shows the helper sends the
        // credential it is given.
        assertEquals(401, upload("wrong", png).getResponseCode());
    }
}
