/*
 * Compares a CSV export of users against the users of one workspace, writes the rows with no match
 * to a difference file, and can add those users to the workspace. main loads settings through
 * getPropValues, signs in with authenticatewithOctane, fills userList through getusersdetails, and
 * then matches each input row by email. For each unmatched row, when createSwitch is "create",
 * createUser finds or creates the user in the shared space, then sets that user's workspace roles
 * with a PUT. All methods share the static settings and the static client, and every HTTP call
 * needs authenticatewithOctane to have built that client first.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateOctaneUsersWSHF {
	/**
	 * Shared HTTP client; it is replaced on each authenticatewithOctane call, and every later
	 * request goes through whichever client was built last.
	 */
	static HttpClient client = null;
	static String Octaneurl="";
	static String OCTANE_USER="";
	static String LWSSO_COOKIE_KEY="";
	static String TOKEN_REQUEST_URL ="";
	static String CLIENT_ID = "";
	static String CLIENT_SECRET = "";
	static String theWorkspace="";
	static String csvfile = "";
	static String delimiter = "";
	static String defaultWS = "";
	static String SSOField = "";
	static String roleSwitch = "";
	static String createSwitch = "";
	static String inputReport="";
	static String DiffFile="";
	static String SSODomain="";

	/**
	 * Workspace users cached by getusersdetails, one string per user in the form
	 * id,first_name,last_name,name,email; main reads index 4 of each split entry as the email.
	 */
	static ArrayList<String> userList = new ArrayList<String>();

	/**
	 * Expects the properties file path in args[0]; with no arguments the array access throws
	 * before any output.
	 */
	public static void main(String[] args) throws Exception {
	   //get Properties
		if (!getPropValues(args[0])) { System.out.println("Check property Bag"); return; }

        // The sign-in URL can only be built here, after getPropValues has set Octaneurl.
        TOKEN_REQUEST_URL = Octaneurl+ "/authentication/sign_in";
        delimiter=",";

        try{
	        System.out.println("Step 1: Authenticate with Client ID & Client Secret");
		    System.out.println("********************************************************************************");
	        boolean authed=authenticatewithOctane();
	        if (authed){
	           // The prefix before the first underscore is not used later; if CLIENT_ID has no
	           // underscore, indexOf gives -1, substring throws, and the outer catch prints the
	           // trace and ends the run.
	           int pos= CLIENT_ID.indexOf("_");
	           String shared=CLIENT_ID.substring(0,pos);

	           System.out.println("");
	           System.out.println("Workspace: "+ theWorkspace+" Users: ");
	           System.out.println("**********************************");

	           // The comparison below runs only when the full user list was read, because
	           // getusersdetails returns false after any failed page.
	           boolean gotlist=getusersdetails(userList);

	           if (gotlist){
	        	   System.out.println("");
	        	   // The difference file is overwritten, and its header names the expected input
	        	   // columns: 0 key, 1 full name, 2 username, 3 email.
	        	   FileWriter diffWriter = new FileWriter(DiffFile);
	        	   String newLine = System.getProperty("line.separator");
	        	   String theheader="key"+delimiter+"FullName"+delimiter+"username"+delimiter+"emailAddress";
	        	   diffWriter.write(theheader+newLine);

	        	   System.out.println("Reading Users from file: "+ inputReport);
	        	   System.out.println("****************************************");
					BufferedReader br = null;
					File file = new File(inputReport);
					br = new BufferedReader(new FileReader(file));

					// read the header
					String st = br.readLine();

					// The first readLine call above has already consumed the header, so this loop
					// sees only data rows.
					while ((st = br.readLine()) != null) {
						try{
							// A row with fewer than four comma-separated fields makes index 3
							// throw; the catch below reports it as missing data and moves on to
							// the next row.
							String[] Jirasplitstr = st.split(delimiter);
							String Jiraemail = Jirasplitstr[3];
							boolean Found=false;

							// Linear scan: each input row is checked against every cached user,
							// and the match on email ignores case.
							for (int i=0;i<userList.size();i++){
								String theuser=userList.get(i);
								try{
									// A cached entry whose split yields fewer than five parts
									// throws here, is printed as an issue, and the scan goes on to
									// the next entry.
									String[] splitstr = theuser.split(delimiter);
									String theemail=splitstr[4];
									if (theemail.equalsIgnoreCase(Jiraemail)){
										Found=true;
										System.out.println("-->User "+ Jiraemail+ " exists in Octane workspace" );
										break;
									}
								} catch(Exception ex){
									System.out.println ("Issue" +theuser);
								}
							}

							// The row goes to the difference file whether or not creation was
							// requested or succeeded.
							if (!Found){
							   if (createSwitch.equalsIgnoreCase("create")) {
								   createUser(Jirasplitstr);
							   }
							   // Arrays.toString joins with ", " inside brackets, so a row a,b,c,d
							   // is written as "a, b, c, d" once the brackets are removed.
							   String outputstr = Arrays.toString(Jirasplitstr);
							   outputstr = outputstr.replaceAll("\\[", ""); outputstr = outputstr.replaceAll("\\]", "");
				        	   diffWriter.write(outputstr+newLine);
							}

						} catch (Exception ex){
							System.out.println ("Missing Data:" + ex.getMessage());
						}
					}

					diffWriter.close();
					br.close();
	           } else {
	        	   System.out.println("Unable to get list of users for workspace!");
	           }

	        }  else { System.out.println("Authentication Failed!!!!"); }

	        System.out.println("");
	        System.out.println("Finished!");
        } catch (Exception ex){
        	ex.printStackTrace();
        }
    }
	
	/**
	 * Returns true only if the file opened and every property read below was present; a missing
	 * file or key throws inside the try and yields false.
	 */
	public static boolean getPropValues(String propfile) throws IOException {
		boolean foundfile=false;
		try { 
			// Opening and closing a stream makes a missing file throw FileNotFoundException before
			// any parsing starts.
			new FileInputStream(propfile).close();


             PropertiesConfiguration config = new PropertiesConfiguration();

             // With delimiter parsing disabled, a value that contains the list delimiter stays one
             // string instead of becoming a list, so toString returns the whole value.
             config.setDelimiterParsingDisabled(true);
             config.setListDelimiter(':');
             config.setFile(new File(propfile));
             config.load();

             // getProperty returns null for an absent key, and toString on it throws, which sends
             // control to the catch.
             Octaneurl=config.getProperty("Octaneurl").toString();
             CLIENT_ID=config.getProperty("CLIENT_ID").toString().trim();
        		 CLIENT_SECRET=config.getProperty("CLIENT_SECRET").toString().trim();

			 defaultWS= config.getProperty("sharedSpace").toString().trim();
			 theWorkspace =  config.getProperty("theWorkspace").toString().trim();
			 SSOField =  config.getProperty("SSOField").toString().trim();
			 SSODomain =  config.getProperty("SSODomain").toString().trim();

			 createSwitch = config.getProperty("createSwitch").toString().trim();
			 DiffFile = config.getProperty("DiffFile").toString().trim();

			 inputReport = config.getProperty("inputReport").toString().trim();

			 foundfile=true;			
			
		} catch (Exception e){
			System.out.println        ("Exception: " + e);
		}
		
		return foundfile;
	}



	/**
	 * Takes one split input row (1 full name, 2 username, 3 email) and always returns 0; the
	 * outcome shows only in console lines.
	 */
	private static int createUser(String[] jirasplitstr) {

		// Builds a fresh client and session before the lookups and the create request that follow.
		authenticatewithOctane();
		int res=0;

		try {
			   String email=jirasplitstr[3].toLowerCase().trim();
			   String FirstLast=jirasplitstr[1].trim();
			   String fname=FirstLast;
			   String sname=FirstLast;
			   // Splits at the first space only: "Mary Ann Smith" gives first name "Mary" and last
			   // name "Ann Smith"; with no space, both names hold the whole value.
			   int pos= FirstLast.indexOf(" ");
			   if (pos>0) { //contains first and last
				   sname=FirstLast.substring(pos+1).trim();
				   fname=FirstLast.substring(0,pos).trim();
			   }
				String roleName="roles";
				String name=jirasplitstr[2];
				// Twelve random bytes Base64-encode to a 16-character password with no padding.
				byte[] secret = new byte[12];
				new SecureRandom().nextBytes(secret);
				String password = Base64.getEncoder().encodeToString(secret);

				// Chooses the login name: the email when SSOField is EMAIL, otherwise the username
				// with "@" and SSODomain appended and lowercased (jdoe with domain d gives
				// jdoe@d), otherwise the username as given.
				if  (SSOField.equalsIgnoreCase("EMAIL")) { //take email as user name
					name=email;			
				} 										
				else if (SSODomain.length()>0) {//domain exist so u_name is original username
					name=name+"@"+SSODomain;
					name=name.toLowerCase();
				}
				else {
					//name exists, email is different
					 System.out.println("{\"data\": [{\"email\": \""+ email+ "\",\"first_name\": \""+ fname+ "\",\"last_name\": \""+sname+ "\",\"name\": \""+ name+"\",\"password\": \""+password+"\",\"phone1\": \"1\","+"\""+roleName+"\": {\"data\": [{\"type\": \"user_role\",\"id\": \"1008\"}]}}]}");
				}

			// shared space this user ID
			 String TheUserID=getOneuserdetails(defaultWS,email);
			 
			 
			 // An empty id from the email lookup means no shared-space user exists, so one is
			 // created before its roles are set.
			 if (TheUserID=="") {
						// Values are concatenated into the JSON text without escaping, so a quote
						// in a name or email changes the payload.
						StringEntity paramsSSU = new StringEntity("{\"data\": [{\"email\": \""+ email+ "\",\"first_name\": \""+ fname+ "\",\"last_name\": \""+sname+ "\",\"name\": \""+ name+"\",\"password\": \""+password+"\",\"phone1\": \"-1\""+"}]}");
		
						 HttpPost requestSSU = new HttpPost(Octaneurl + "/api/shared_spaces/"+defaultWS+ "/users");
						 requestSSU.setEntity(paramsSSU);
						 requestSSU.addHeader("content-type", "application/json;charset=UTF-8");
						 // The create response is read in full but not parsed; success is judged
						 // by the second lookup below.
						 BufferedReader reader = new BufferedReader(new InputStreamReader(client.execute(requestSSU).getEntity().getContent()));
			
						 String output;
						 String respStrss="";						 
						 while ((output = reader.readLine()) != null) {
							 respStrss+=output;

						 }
						 reader.close();
						
						//re-check
						// shared space this user ID
					    TheUserID=getOneuserdetails(defaultWS,email);
					    if (TheUserID !=""){System.out.println("User:"+email+";"+TheUserID+"->Created in shared space->"+ defaultWS);
					    
						   //create in the workspace
					    // set role
						 String roleWPdata=getRoleworkspacedata(1008);
						 String wkpss=getuserworkspacedata(TheUserID);
						 // getuserworkspacedata leaves a trailing comma after each existing role,
						 // so appending the new role gives a valid list: "{a}," plus "{b}" becomes
						 // "{a},{b}", and with no roles only "{b}" remains.
						 wkpss+= "{\"id\":\""+roleWPdata+"\",\"type\":\"workspace_role\"}";
						
						 String updatepayload ="{\"data\": [{\"workspace_roles\": {\"data\": ["+wkpss+"]}}]}";
						 
						 // Builds a new session just before the PUT, after the lookups above.
						 authenticatewithOctane();						
						 boolean created = updateuserworkspacedata(TheUserID, updatepayload);
						 if (created) { System.out.println("User:"+email+";"+TheUserID+"->Created in workspace->"+ theWorkspace);
						 }
						 else { System.out.println("User:"+email+";"+TheUserID+"->Not Created in workspace->"+ theWorkspace);
						 } 					     
					    	
					   }
					    else {
							 System.out.println("User:"+email+";"+TheUserID+"->Not Created in shared space->"+ defaultWS);
							 
						}
			     
			 
			 }
			
			else {
					 System.out.println("User: "+email +" ID:"+TheUserID + " exists in shared workspace: " + defaultWS);
					   //create in the workspace
					     // set role
						 String wkpss=getuserworkspacedata(TheUserID);
						 // Same role merge as in the create branch, for a user who already exists
						 // in the shared space.
						 String roleWPdata=getRoleworkspacedata(1008);
						 wkpss+= "{\"id\":\""+roleWPdata+"\",\"type\":\"workspace_role\"}";
						 
						 String updatepayload ="{\"data\": [{\"workspace_roles\": {\"data\": ["+wkpss+"]}}]}";
						 authenticatewithOctane();
						 boolean created = updateuserworkspacedata(TheUserID, updatepayload);
						 if (created) {	System.out.println("User:"+email+";"+TheUserID+"->Created in workspace->"+ theWorkspace);
						 }
						 else {
							  System.out.println("User:"+email+";"+TheUserID+"->Not Created in workspace->"+ theWorkspace);}				 			
			 
				}
			    
		} catch  (Exception e){
			System.out.println("createUser-->" +e.getMessage());
		}
		
		return res;
		
	}


	/**
	 * Returns the user's current workspace roles as JSON objects, each followed by a comma, or an
	 * empty string if the query fails or finds none.
	 */
	private static String getuserworkspacedata(String theUserID) {
		int offset=0;
		boolean more=true;
		int total=0;
		int totalreturned=0;
		String result ="";
					
		//Loop to download all users data
		while (more){

				String respStr="";
				try{
					// Filters by user id; the query is URL-encoded so that the quotes and spaces
					// survive in the query string.
					String thequery="\"id EQ "+ theUserID + "\"";
					String urlstr=URLEncoder.encode(thequery);					
					
					HttpGet request = new HttpGet(Octaneurl+ "/api/shared_spaces/"+defaultWS+ "/users?fields=workspace_roles&query="+urlstr);
					request.addHeader("content-type", "application/json");
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(client.execute(request).getEntity().getContent()));
					String output;
					while ((output = reader.readLine()) != null) {
						respStr+=output;
					}
					reader.close();
					
					JSONObject jsonObjData = new JSONObject(respStr);

					// total_count: number of Users
					totalreturned+=1;
					total = Integer.parseInt(jsonObjData.get("total_count").toString());
					
					// totalreturned counts requests; offset is not part of this URL, so each pass
					// sends the same query until the count reaches total_count.
					if (totalreturned>=total) { more=false; } else {offset=offset+1; }

					JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
				 
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json2 = jsonArray.getJSONObject(i);
											
						// Casts throw if workspace_roles or its data is missing; the catch then
						// stops the loop and returns whatever roles were collected.
						JSONObject jsonArrayobj = (JSONObject) json2.get("workspace_roles");
						JSONArray jsonArrayWps = (JSONArray) jsonArrayobj.get("data");
						for (int j = 0; j < jsonArrayWps.length(); j++) {
							JSONObject jsonWP = (JSONObject) jsonArrayWps.get(j);					
							result+= jsonWP.toString() +",";
						}
					}
				} catch (Exception e){
						System.out.println("getuserworkspacedata-->" + e.getMessage());
						System.out.println(respStr);
	 					more=false;
				}
		}
		
		return result;
	}

	/**
	 * Returns the id of the workspace_role record for theWorkspace and the given role id, or an
	 * empty string when none is found or the call fails.
	 */
	private static String getRoleworkspacedata(int role) {
		int offset=0;
		boolean more=true;
		int total=0;
		int totalreturned=0;
		String result ="";
					
		while (more){

				String respStr="";
				try{
					// Two conditions joined by ";" must both hold: the workspace id and the role
					// id.
					String thequery="\"workspace EQ {id EQ "+ theWorkspace  +"}; role EQ {id EQ "+role+"}"+"\"";
					String urlstr=URLEncoder.encode(thequery);					
					
					HttpGet request = new HttpGet(Octaneurl+ "/api/shared_spaces/"+defaultWS+ "/workspace_roles?fields=role,workspace&query="+urlstr);
					request.addHeader("content-type", "application/json");
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(client.execute(request).getEntity().getContent()));
					String output;
					while ((output = reader.readLine()) != null) {
						respStr+=output;
					}
					reader.close();
					
					JSONObject jsonObjData = new JSONObject(respStr);

					// total_count: number of workspace roles
					totalreturned+=1;
					total = Integer.parseInt(jsonObjData.get("total_count").toString());
					if (totalreturned>=total) { more=false; } else {offset=offset+1; }

					JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
				 
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json2 = jsonArray.getJSONObject(i);
						// When several records are returned, the id of the last one wins.
						result=json2.get("id").toString();
					}
				} catch (Exception e){
						System.out.println("getRoleworkspacedata-->" + e.getMessage());
						System.out.println(respStr);
	 					more=false;
				}
		}
		
		return result;
	}

	/**
	 * Replaces the workspace roles of the user matched by id with those in the payload; true only
	 * for HTTP 200, and false for any other status or exception.
	 */
	private static boolean updateuserworkspacedata(String theUserID, String payload) {
		boolean result = true;
					
				String respStr="";
				try{
					StringEntity params = new StringEntity(payload);
					
					String thequery="\"id EQ "+ theUserID + "\"";
					String urlstr=URLEncoder.encode(thequery);					
					// The update is sent to the users collection and narrowed by the id query
					// rather than addressed to a single user's URL.
					HttpPut request = new HttpPut (Octaneurl+ "/api/shared_spaces/"+defaultWS+"/users?&query="+urlstr);				
					request.addHeader("content-type", "application/json");
					request.setEntity(params);
					

					HttpResponse response = client.execute(request);
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String output;
					while ((output = reader.readLine()) != null) {  respStr+=output;  }
					reader.close();
					// The body is read before the status check so that it can be printed when the
					// update fails.
					if (response.getStatusLine().getStatusCode() != 200) {
						System.out.println("updateuserworkspacedata-->" + respStr);
						result=false;
					}
			
				} catch (Exception e){
						System.out.println("updateuserworkspacedata-->" + e.getMessage());
						System.out.println(respStr);
						result=false;
				}
			
			return result;
	}
	
    /**
     * Builds a new client and signs in with the client id and secret; true only when the response
     * text shows an HTTP/1.1 200 status.
     */
    private static boolean authenticatewithOctane() {
        Boolean auth=false;

        try {
        	// A new client starts with an empty cookie store, so later requests carry only the
        	// cookies set by this sign-in.
        	client = HttpClientBuilder.create().build();

            HttpPost authRequest = new HttpPost(TOKEN_REQUEST_URL);
             StringEntity params =new StringEntity("{\"client_id\": \""+ CLIENT_ID + "\"," +  "\"client_secret\": \""+CLIENT_SECRET+"\"}");
            authRequest.addHeader("content-type", "application/json");
            authRequest.setEntity(params);
            // The response's string form includes the status line and headers, and the checks
            // below search that text.
            String code = client.execute(authRequest).toString();

            if(!code.contains("HTTP/1.1 200 OK")) {
            	System.out.println(code);            	
            }
            
            // session cookies are read from the response's text form
            int pos = code.indexOf("OCTANE_USER=");
            int pos2 = code.indexOf(";", pos);
            
           // The offsets 12 and 17 are the lengths of "OCTANE_USER=" and "LWSSO_COOKIE_KEY=", so
           // each value runs from after the equals sign up to the next semicolon.
           OCTANE_USER = code.substring(pos+12, pos2);
           pos = code.indexOf("LWSSO_COOKIE_KEY=");
           pos2 = code.indexOf(";", pos);           
           LWSSO_COOKIE_KEY = code.substring(pos+17, pos2);              
            // Success is judged only after both cookie values were parsed; if parsing throws, auth
            // stays false.
            auth=code.contains("HTTP/1.1 200 OK");
            
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return auth;
    }


	/**
	 * Returns the id of the user in the given shared space whose email matches, or an empty string
	 * when no user matches or the request fails.
	 */
	private static String getOneuserdetails(String sharedspace,String useremail) {
			String ID="";
		
			int offset=0;
			boolean more=true;
			int total=0;
			int totalreturned=0;
						
			//Loop to download all users data
			while (more){

					String respStr="";
					try{
						// The email is wrapped in carets within the quoted query; matching case
						// depends on the server, since createUser lowercases the email before
						// calling.
						String thequery="\"email EQ ^"+ useremail + "^\"";
						String urlstr=URLEncoder.encode(thequery);					
						
						HttpGet request = new HttpGet(Octaneurl+ "/api/shared_spaces/"+sharedspace+ "/users?fields=id,workspace_roles&query="+urlstr);
						request.addHeader("content-type", "application/json");
						
						BufferedReader reader = new BufferedReader(new InputStreamReader(client.execute(request).getEntity().getContent()));
						String output;
						while ((output = reader.readLine()) != null) {
							respStr+=output;
						}
							reader.close();
						
						JSONObject jsonObjData = new JSONObject(respStr);

						// total_count: number of Users
						totalreturned+=1;
						total = Integer.parseInt(jsonObjData.get("total_count").toString());
						if (totalreturned>=total) { more=false; } else {offset=offset+1; }

						JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
					 
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json2 = jsonArray.getJSONObject(i);
							// If several users match, the id of the last one is kept.
							ID = json2.get("id").toString();
							}
					} catch (Exception e){
							System.out.println("getOneuserdetails-->" + e.getMessage());
							System.out.println(respStr);
		 					more=false;
					}
			}
			
			return ID;
		}


	/**
	 * Same lookup as getOneuserdetails but keyed on name, and it prints the raw response, the
	 * record count and each id found.
	 */
	private static String getOneusersWProlebyName(String sharedspace, String name) {
		String ID="";
	
		int offset=0;
		boolean more=true;
		int total=0;
		int totalreturned=0;
					
		//Loop to download all users data
		while (more){

				String respStr="";
				try{
					String thequery="\"name EQ ^"+ name + "^\"";
					String urlstr=URLEncoder.encode(thequery);					
					
					HttpGet request = new HttpGet(Octaneurl+ "/api/shared_spaces/"+sharedspace+ "/users?fields=id,workspace_roles&query="+urlstr);
					request.addHeader("content-type", "application/json");
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(client.execute(request).getEntity().getContent()));
					// Raw response lines are printed as they are read, in addition to being
					// collected for parsing.
					System.out.println("Output  .... ");
					String output;
					while ((output = reader.readLine()) != null) {
						respStr+=output;
						System.out.println(output);
					}

					reader.close();
					
					JSONObject jsonObjData = new JSONObject(respStr);
					System.out.println("Number of Records:" + jsonObjData.get("total_count"));

					// total_count: number of Users
					totalreturned+=1;
					total = Integer.parseInt(jsonObjData.get("total_count").toString());
					if (totalreturned>=total) { more=false; } else {offset=offset+1; }
				 
					JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
				 
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json2 = jsonArray.getJSONObject(i);
						ID = json2.get("id").toString();
						System.out.println(ID);
						}
				} catch (Exception e){
						System.out.println("getOneusersWProlebyName-->" + e.getMessage());
						System.out.println(respStr);
							more=false;
				}
		}
		
		return ID;
	}

	/**
	 * Fills the given list with every user of theWorkspace and returns false if any page fails,
	 * keeping the users read before the failure.
	 */
	private static boolean getusersdetails(ArrayList<String> userList) {
		boolean successful=true;
		
		String wrkID="";
		int offset=0;
		boolean more=true;
		int total=0;
		int totalreturned=0;
					
		//Loop to download all users data, one user per request
		while (more){

				String respStr="";
				try{
					// limit=1 fetches one user per request, so offset moves one record at a time;
					// with total_count 3 the requests use offsets 0, 1 and 2.
					HttpGet request = new HttpGet(Octaneurl+ "/api/shared_spaces/"+defaultWS+"/workspaces/"+theWorkspace+"/workspace_users?fields=email,first_name,full_name,id,last_name,name,roles&limit=1&offset="+offset);
					request.addHeader("content-type", "application/json");
					BufferedReader reader = new BufferedReader(new InputStreamReader(client.execute(request).getEntity().getContent()));
					String output;
					while ((output = reader.readLine()) != null) {
						respStr+=output;
					}
					reader.close();
					
					JSONObject jsonObjData = new JSONObject(respStr);

					// total_count: number of Users
					totalreturned+=1;
					total = Integer.parseInt(jsonObjData.get("total_count").toString());
					// When total_count is 0, the first request still counts as one, so 1 >= 0 ends
					// the loop after a single call.
					if (totalreturned>=total) { more=false; } else {offset=offset+1; }

					JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
				 
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json2 = jsonArray.getJSONObject(i);
						String ID=json2.get("id").toString();
						String firstname=json2.get("first_name").toString();
						String lastname=json2.get("last_name").toString();
						String name=json2.get("name").toString();
						String email=json2.get("email").toString();
						
						System.out.println(ID+","+firstname+","+lastname+","+name+","+email);																
						// Fields are joined with plain commas, so a comma inside a name shifts the
						// email off index 4 for main's split.
						userList.add(ID+","+firstname+","+lastname+","+name+","+email);
					}
				} catch (Exception e){
						System.out.println("getusersdetails-->" + e.getMessage());
						System.out.println(respStr);
						more=false;
				        // A failed page ends the download and marks the result as incomplete,
				        // which makes main skip the comparison.
				        successful = false;
				}
		}
		
		return successful;
	}



}
