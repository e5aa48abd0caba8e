/*
 * Signs in to a REST server with a client ID and secret, then pages through the users of one
 * shared space and writes them to a CSV report and to standard output. main stores the
 * command-line arguments in static fields, authenticatewithOctane builds the shared client1 and
 * signs in, and getusersdetails reuses that client to collect one user per request into the static
 * userList. Sign-in must run first, since the user requests rely on the session cookies that
 * client1's default cookie store keeps from the sign-in response.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetOctaneUsersHF {

	static HttpClient client1 = null;
	static String protocol = "";
	static String serverport = "";
	static String OCTANE_USER = "";
	static String LWSSO_COOKIE_KEY = "";
	static String TOKEN_REQUEST_URL = "";
	static String CLIENT_ID = "";
	static String CLIENT_SECRET = "";
	static String theWorkspace = "";
	static String csvfile = "";
	static String defaultWS = "";
	static ArrayList<String> userList = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		// Arguments in order: protocol, host and port, client ID, client secret, shared space ID
		// for the user URL, a workspace value, and the output CSV path.
		protocol = args[0];
		serverport = args[1];
		TOKEN_REQUEST_URL = protocol + "://" + serverport
				+ "/authentication/sign_in";
		CLIENT_ID = args[2];
		CLIENT_SECRET = args[3];
		defaultWS = args[4];
		theWorkspace = args[5];
		String outputReport = args[6];

		System.out.println("****************************************");
		System.out.println("Parameters:");
		System.out.println("protocol");
		System.out.println("serverport");
		System.out.println("TOKEN_REQUEST_URL");
		System.out.println("CLIENT_ID");
		System.out.println("CLIENT_SECRET");
		System.out.println("theWorkspace");
		System.out.println("outputReport");
		System.out.println("****************************************");
		System.out.println("");

		try {


			System.out
					.println("Step 1: Authenticate with Client ID & Client Secret");
			System.out
					.println("********************************************************************************");
			if (!authenticatewithOctane()) {
				System.out.println("Authentication Failed!!!!");
				return;
			}

			// A read failure arrives here as IllegalStateException and is printed by the catch
			// below; the report file is opened only after this call, so no file is written in that
			// case.
			getusersdetails(userList);
			System.out.println("ID,firstname,lastname,name,email");

			// Creates or truncates the file, then writes the header and one comma-joined line per
			// user in the order the server returned them.
			PrintWriter writer = new PrintWriter(outputReport, "UTF-8");
			writer.println("ID,firstname,lastname,name,email");

			for (int i = 0; i < userList.size(); i++) {
				System.out.println(userList.get(i));
				writer.println(userList.get(i));
			}

			writer.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean authenticatewithOctane() {

		Boolean auth = false;

		try {

			// A new client replaces any earlier one, and its default cookie store keeps the
			// sign-in cookies for the user requests.
			client1 = HttpClientBuilder.create().build();

			HttpPost request1 = new HttpPost(TOKEN_REQUEST_URL);

			System.out.println("client_id:" + CLIENT_ID + "," + "client_secret:"
					+ "****");
			StringEntity params = new StringEntity("{\"client_id\": \""
					+ CLIENT_ID + "\",\"client_secret\": \"" + CLIENT_SECRET
					+ "\"}");
			request1.addHeader("content-type", "application/json");
			request1.setEntity(params);

			// The response's string form carries the status line and headers, so the cookie values
			// are cut out of that text, not read from the body.
			String code = client1.execute(request1).toString();

			System.out.println(code);
			int pos = code.indexOf("OCTANE_USER=");
			int pos2 = code.indexOf(";", pos);
			// 12 is the length of the searched prefix, so the value starts right after the equals
			// sign and ends at the next semicolon; the key below uses 17 the same way.
			OCTANE_USER = code.substring(pos + 12, pos2);
			System.out.println(OCTANE_USER);

			pos = code.indexOf("LWSSO_COOKIE_KEY=");
			pos2 = code.indexOf(";", pos);
			LWSSO_COOKIE_KEY = code.substring(pos + 17, pos2);
			System.out.println(LWSSO_COOKIE_KEY);

			System.out
					.println("*******************************************");
			// Only the exact text "HTTP/1.1 200 OK" counts as success, and any exception above
			// leaves auth false.
			auth = code.contains("HTTP/1.1 200 OK");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return auth;
	}

	private static String getusersdetails(ArrayList<String> userList) {

		String wrkID = "";
		int offset = 0;
		boolean more = true;
		int total = 0;
		int totalreturned = 0;
		// With limit=1 each pass fetches one user, and totalreturned counts passes against
		// total_count. For total_count 3, offsets 0, 1 and 2 are requested and the loop stops when
		// totalreturned reaches 3; for total_count 0 one request is made and its empty data adds
		// nothing.
		while (more) {
			try {

				String url21 = protocol + "://" + serverport + "/api/shared_spaces/"
						+ defaultWS
						+ "/users?fields=email,first_name,full_name,id,last_name,name&limit=1&offset="+offset;

				HttpGet request21 = new HttpGet(url21);

				request21.addHeader("content-type", "application/json");
				BufferedReader br = new BufferedReader(new InputStreamReader(
						client1.execute(request21).getEntity().getContent()));
				System.out.println("Output  .... ");

				String output;
				String respStr = "";
				while ((output = br.readLine()) != null) {
					respStr = respStr + output;
					System.out.println(output);
				}

				br.close();

				JSONObject jsonObjData = new JSONObject(respStr);
				 
				System.out.println("Number of Records:"+jsonObjData.get("total_count"));

				totalreturned++;
				total = Integer.parseInt(jsonObjData.get("total_count").toString());

				if (totalreturned >= total) {
					more = false;
				} else {
					offset++;
				}

				JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
				for(int i=0;i<jsonArray.length();i++)
				{
					JSONObject json2 = jsonArray.getJSONObject(i);
					String ID = json2.get("id").toString();
					System.out.println(ID);

					String firstname = json2.get("first_name").toString();
					System.out.println(firstname);

					String lastname = json2.get("last_name").toString();
					System.out.println(lastname);

					String name = json2.get("name").toString();
					System.out.println(name);

					String email = json2.get("email").toString();
					System.out.println(email);
					userList.add(ID + "," + firstname + "," + lastname + "," + name + "," + email);
				}

			} catch (Exception e) {
				System.out.println(e.getMessage());
				more = false;
				// Any error, such as a missing field or a non-numeric total_count, ends paging and
				// is rethrown to main; users already added stay in userList.
				throw new IllegalStateException("Users not read: " + e.getMessage());
			}
		}

		return wrkID;
	}

}
