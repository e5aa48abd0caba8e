/*
 * Copies closed dates from a remote work-item service into the matching items on a REST server.
 * main signs in, queries every item of one type closed on or after a given date, and for each item
 * reads the remote ID from a user-defined field and gets that item's closed date from
 * azureGetClosedDate. Depending on the mode, it either prints both dates or writes the remote one
 * back with updateClosedDate. authenticatewithOctane replaces the shared client1 each time it
 * runs, and it runs again after each item and before each update.
 */
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateOctClosedAzureHF {

	static CloseableHttpClient client1 = null;
	static String protocol = "";
	static String serverport = "";
	static String OCTANE_USER = "";
	static String LWSSO_COOKIE_KEY = "";
	static String TOKEN_REQUEST_URL = "";
	static String CLIENT_ID = "";
	static String CLIENT_SECRET = "";
	static String theWorkspace = "";
	static String sharedSpace = "";
	static String OctaneType = "";
	static String csvfile = "";
	static String defaultWS = "";
	static String AzureUDF = "";
	static String AzureUDFToken = "";
	static String AzureUDFURL = "";
 
	static ArrayList<String> userList = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		try {

			// Arguments in order: protocol, host and port, client ID, secret, shared space,
			// workspace, item type path segment, name of the field holding the remote ID, remote
			// token, remote base URL, start date, and a mode where "FIX" (any case) enables
			// updates.
			protocol = args[0];
			serverport = args[1];
			TOKEN_REQUEST_URL = protocol + "://" + serverport
					+ "/authentication/sign_in";
			CLIENT_ID = args[2];
			CLIENT_SECRET = args[3];
			sharedSpace = args[4];
			theWorkspace = args[5];
			OctaneType = args[6];
			 
			AzureUDF = args[7];
			AzureUDFToken = args[8];
			AzureUDFURL = args[9];

			try {

				System.out
						.println("Step 1: Authenticate with Client ID & Client Secret");
				System.out
						.println("********************************************************************************");


				boolean authed = authenticatewithOctane();


				if (authed) {

					System.out.println("Authenticated");
					System.out
							.println("********************************************************************************");


					String Datetoquery = args[10];
					String thequery = "\"closed_on GE ^" + Datetoquery + "^\"";
					String urlstr = URLEncoder.encode(thequery);

					System.out.println("Using Octane Query-->" + thequery);

					System.out
							.println("********************************************************************************");

					// page by page, until all items of the query are read
					JSONArray jsonArray = new JSONArray();
					// total starts at 1 only so the loop runs once, and each request's offset is
					// the count collected so far. If pages hold 100 items and total_count is 250,
					// offsets 0, 100 and 200 are requested and the loop stops at 250. An empty
					// page sets total to 0, which also ends the loop.
					int total = 1;
					while (jsonArray.length() < total) {
					String url21 = protocol + "://" + serverport
							+ "/api/shared_spaces/" + sharedSpace
							+ "/workspaces/" + theWorkspace + "/" + OctaneType
							+ "?fields=closed_on," + AzureUDF
							+ "&offset=" + jsonArray.length()
							+ "&query=" + urlstr;

					HttpGet request21 = new HttpGet(url21);

					System.out.println("Octane Request-->" + request21);
					System.out
							.println("********************************************************************************");

					request21.addHeader("content-type", "application/json");
					BufferedReader br = new BufferedReader(
							new InputStreamReader(client1.execute(request21)
									.getEntity().getContent()));

					String output;
					String respStr = "";
					while ((output = br.readLine()) != null) {
						respStr = respStr + output;
					}

					br.close();

					JSONObject jsonObjData = new JSONObject(respStr);

					JSONArray page = (JSONArray) jsonObjData.get("data");
					page.forEach(jsonArray::put);
					total = page.length() > 0 ? jsonObjData.getInt("total_count") : 0;
					}

					System.out.println("Number of Records:"
							+ jsonArray.length());

					String azureID = "";
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json2 = jsonArray.getJSONObject(i);
						String ID = json2.get("id").toString();

						 azureID = json2.get(AzureUDF).toString();
						String octaneCloseDate = json2.get("closed_on").toString();

						String closeddate = azureGetClosedDate(
								AzureUDFToken, AzureUDFURL, azureID);
						// The remote lookup yields "" on failure or the text "null" for a JSON
						// null, and either one skips the item.
						if (!closeddate.equalsIgnoreCase("null") && !closeddate.equals("")) {

							// args[11] is read only once a date is found, so with eleven arguments
							// the first such item throws and the catch below ends the whole pass.
							if (args[11].equalsIgnoreCase("FIX"))
							{
								System.out.println("Updating Octane ID:"
										+ ID
										+ " -->Setting Closed Date Value to: "
										+ closeddate + " From "+octaneCloseDate);
								updateClosedDate(ID,closeddate,"closed_on");
							}
							else
							{
								System.out.println("Test: Azure ID: "+azureID+"--> Value:"+closeddate+", Octane ID:"
										+ ID
										+ " --> Value:"
										+ octaneCloseDate );
							}
							
						}

						// Signs in again with a new client1 before the next item, and the loop
						// goes on whatever the result.
						authed = authenticatewithOctane();
					}

				} else {
					System.out.println("Failed to authenticate!!!!");
				}
				System.out.println("--------->Done");
			} catch (Exception e) {
				e.printStackTrace();
			}

			client1.close();

			System.out.println("--------->Finished");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void updateClosedDate(String sourceID, String closeddate, String OctaneUDF) {

		try {

			boolean authed = authenticatewithOctane();
			if (authed) {
				System.out.println("Authenticated");
			}

			HttpPut request3 = new HttpPut(protocol + "://" + serverport
					+ "/api/shared_spaces/" + sharedSpace + "/workspaces/"
					+ theWorkspace + "/"+OctaneType+"/" + sourceID);
			request3.addHeader("content-type",
					"application/json;charset=UTF-8");

			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
			// The pattern needs exactly three fraction digits and an offset such as Z. Other input
			// throws, the message is printed and no PUT is sent. toString then writes ISO form,
			// omitting seconds and millis when both are zero.
			ZonedDateTime zdt =  ZonedDateTime.parse(closeddate, dtf) ; 
 			String thedate= zdt.toString();
			System.out.println(thedate);
			// Sets only the named field, which main passes as closed_on, on the item whose type
			// and ID are in the URL.
			StringEntity params2 = new StringEntity("{\""+OctaneUDF+"\": \""
					+ thedate + "\"}");
 
			request3.setEntity(params2);

			HttpResponse response2 = client1.execute(request3);

			int responsecode = response2.getStatusLine().getStatusCode();

			System.out.println(responsecode);

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

	}

	public static String azureGetClosedDate(String PAT, String url,
			String azureID) {

		String closeddate = "";

		try {

			// This local client hides the static client1 and is used only for the status check.
			CloseableHttpClient client1 = HttpClientBuilder.create().build();
			String url2 = url + "/_apis/wit/workitems/" + azureID
					+ "?fields=Microsoft.VSTS.Common.ClosedDate";

			HttpGet request1 = new HttpGet(url2);


			String encodedPAT = Base64
					.encode(PAT.getBytes());


			request1.addHeader("Authorization", "Basic " + encodedPAT);

			request1.addHeader("content-type", "application/json");

			String code = client1.execute(request1).toString();

			if (code.contains("HTTP/1.1 200 OK")) {
				System.out.println("AZURE CODE:" + "200");
			} else {
				System.out.println("AZURE CODE:" + code);
			}

			// the body is read through the shared Octane client
			BufferedReader br = new BufferedReader(new InputStreamReader(
					UpdateOctClosedAzureHF.client1.execute(request1).getEntity().getContent()));

			String output;
			String respStr = "";

			while ((output = br.readLine()) != null) {
				respStr = respStr + output;

			}
			br.close();
			JSONObject jsonObjData = new JSONObject(respStr);

			JSONObject jsonobj = (JSONObject) jsonObjData.get("fields");
			// A missing field throws and the catch returns "", while a JSON null becomes the text
			// "null", which main treats as no date.
			closeddate = jsonobj.get("Microsoft.VSTS.Common.ClosedDate").toString();

			client1.close();
			return closeddate;

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return closeddate;
	}

	@SuppressWarnings("deprecation")
	private static boolean authenticatewithOctane() {

		Boolean auth = false;

		try {

			client1 = HttpClientBuilder.create().build();

			HttpPost request1 = new HttpPost(TOKEN_REQUEST_URL);

			StringEntity params = new StringEntity("{\"client_id\": \""
					+ CLIENT_ID + "\",\"client_secret\": \"" + CLIENT_SECRET
					+ "\"}");
			request1.addHeader("content-type", "application/json");
			request1.setEntity(params);

			String code = client1.execute(request1).toString();

			// 12 and 17 are the lengths of the two cookie-name prefixes, so each value runs from
			// after its equals sign to the next semicolon; the session itself travels in the
			// client's cookie store.
			int pos = code.indexOf("OCTANE_USER=");
			int pos2 = code.indexOf(";", pos);
			OCTANE_USER = code.substring(pos + 12, pos2);

			pos = code.indexOf("LWSSO_COOKIE_KEY=");
			pos2 = code.indexOf(";", pos);
			LWSSO_COOKIE_KEY = code.substring(pos + 17, pos2);


			System.out
					.println("*******************************************");
			auth = code.contains("HTTP/1.1 200 OK");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return auth;
	}
 

}
