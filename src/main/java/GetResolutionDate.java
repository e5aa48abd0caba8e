import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;

public class GetResolutionDate {

	static HttpClient client1 = null;
	static HttpClient client2 = null;
	static String protocol = "";
	static String serverport = "";
	static String OCTANE_USER = "";
	static String LWSSO_COOKIE_KEY = "";
	static String TOKEN_REQUEST_URL = "";
	static String logintype = "";
	static String user_password = "";
	static String theWorkspace = "";
	static String csvfile = "";
	static String defaultWS = "";
	static String jiraartefact = "";
	static ArrayList<String> userList = new ArrayList<String>();
	static ArrayList<String> groupList = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		protocol = args[0];
		serverport = args[1];
		logintype = args[2];

		user_password = args[3];
		jiraartefact = args[4];

		System.out.println("****************************************");
		System.out.println("Parameters:");
		System.out.println("protocol");
		System.out.println("serverport");
		System.out.println("logintype Basic or Token");
		System.out.println("User:Pasword or User:Token");
		System.out.println("Jira defect / story");
		System.out.println("****************************************");
		System.out.println("");

		try {
			System.out.println("ResolutionDate:"+getJiraResolutionDate(jiraartefact));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static String getJiraResolutionDate(String jiraID) {

		String thevalue = "";
		try {

			client1 = HttpClientBuilder.create().build();
			String url2 = protocol + "://" + serverport + "/rest/api/2/issue/"
					+ jiraID;

			HttpGet request1 = new HttpGet(url2);
			String encoded = DatatypeConverter
					.printBase64Binary(user_password.getBytes());

			request1.addHeader("Authorization", "Basic " + encoded);

			request1.addHeader("content-type", "application/json");

			String code = client1.execute(request1).toString();

			System.out.println(code);


			BufferedReader br = new BufferedReader(new InputStreamReader(
					client1.execute(request1).getEntity().getContent()));
			System.out.println("Output  .... ");

			String output;
			String respStr = "";
			while ((output = br.readLine()) != null) {
				respStr = respStr + output;
				System.out.println(output);

			}
			br.close();

			// the resolution date, empty while it is not resolved
			thevalue = new JSONObject(respStr).getJSONObject("fields").optString("resolutiondate");


			br.close();
			System.out.println("*******************************************");
			return thevalue;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return thevalue;
	}

}
