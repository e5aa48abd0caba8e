/*
 * Signs in to a REST server with a client ID and secret, then fetches one user of a workspace by
 * ID and prints the request URL and the raw response body. main stores the command-line arguments
 * in static fields, authenticatewithOctane builds the shared client1 and signs in, and
 * getusersdetails reuses that client so its request carries the sign-in cookies kept by the
 * client's default cookie store. The body is only printed, never parsed or saved, and
 * getusersdetails returns an empty string.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

public class GetOctaneUsersJson {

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
	static String theId = "";
	static ArrayList<String> userList = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		// Arguments in order: protocol, host and port, client ID, client secret, shared space ID,
		// workspace ID and user ID, all read before the try block.
		protocol = args[0];
		serverport = args[1];
		TOKEN_REQUEST_URL = protocol + "://" + serverport
				+ "/authentication/sign_in";
		CLIENT_ID = args[2];
		CLIENT_SECRET = args[3];
		defaultWS = args[4];
		theWorkspace = args[5];
		theId = args[6];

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

			// Reached only after a successful sign-in, because a failed one returns early above.
			getusersdetails(theId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean authenticatewithOctane() {

		Boolean auth = false;

		try {

			client1 = HttpClientBuilder.create().build();

			HttpPost request1 = new HttpPost(TOKEN_REQUEST_URL);

			System.out.println("client_id:" + CLIENT_ID + "," + "client_secret:"
					+ "****");
			StringEntity params = new StringEntity("{\"client_id\": \""
					+ CLIENT_ID + "\",\"client_secret\": \"" + CLIENT_SECRET
					+ "\"}");
			request1.addHeader("content-type", "application/json");
			request1.setEntity(params);

			// The response's string form holds the status line and headers; each cookie value runs
			// from just after its name and equals sign (12 and 17 characters) to the next
			// semicolon, and success needs the exact text "HTTP/1.1 200 OK".
			String code = client1.execute(request1).toString();

			System.out.println(code);
			int pos = code.indexOf("OCTANE_USER=");
			int pos2 = code.indexOf(";", pos);
			OCTANE_USER = code.substring(pos + 12, pos2);
			System.out.println(OCTANE_USER);

			pos = code.indexOf("LWSSO_COOKIE_KEY=");
			pos2 = code.indexOf(";", pos);
			LWSSO_COOKIE_KEY = code.substring(pos + 17, pos2);
			System.out.println(LWSSO_COOKIE_KEY);

			System.out
					.println("*******************************************");
			auth = code.contains("HTTP/1.1 200 OK");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return auth;
	}

	private static String getusersdetails(String  theID) {

		String wrkID = "";
		int offset = 0;
		boolean more = true;
		int total = 0;
		int totalreturned = 0;


		try {
		String theurl= protocol + "://" + serverport + "/api/shared_spaces/"
				+ defaultWS
				+ "/workspaces/" + theWorkspace + "/workspace_users/users/"+theID ;
		System.out.println(theurl);
			HttpGet request21 = new HttpGet(theurl);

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

		} catch (Exception e) {
			// Errors are only printed here, so main still ends normally when the user could not be
			// read.
			System.out.println(e.getMessage());
		}
		

		return wrkID;
	}

}
