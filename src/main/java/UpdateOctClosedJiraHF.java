/*
 * Updates the closed_on date of Octane work items from the resolution dates of their linked Jira
 * issues, reading every setting from the twelve command-line arguments into static fields. main
 * signs in, pages through all items of the given entity type modified since the given date, and
 * for each item with a Jira ID asks JIRAGetResolvedDate for that issue's resolution date. In FIX
 * mode updateResolutionDate writes the date into closed_on with a PUT; in any other mode both
 * values are only printed. The static client1 is shared state: authenticatewithOctane closes and
 * replaces it, and the other methods send their Octane and Jira reads through whichever client is
 * current, so a sign-in must come first.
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

//
//Functionality:
//For ALM Octane items modified since a given date that carry a Jira ID, this reads the Jira resolution date
//and (in FIX mode) sets the Octane closed_on field to it

//*******************************************************
//Input Parameters*************************************
//*****************************************************
//protocol-0,  //Protocol http or https
//Octane-1,  //host:port
//Client-ID-2,
//Client-Secret-3,
//sharedspace-4,
//ws-5,
//ENTITY TYPE - 6,
//Jira UDF for Octane - 7,
//Jira UDF Token - 8,
//JIRA UDF URL -9
//last modified date for the query - 10,
//FIX/TEST 11

public class UpdateOctClosedJiraHF
{
	//Shared Octane HTTP client
	static CloseableHttpClient client1=null;
		
	//Octane
	static String protocol="";
	static String serverport="";
	/**
	 * Both cookie values are cut out of the sign-in response text by authenticatewithOctane and
	 * replaced on each new sign-in.
	 */
	static String OCTANE_USER="";
	static String LWSSO_COOKIE_KEY="";
	static String TOKEN_REQUEST_URL="";
	static String CLIENT_ID="";
	static String CLIENT_SECRET="";
	
	static String theWorkspace="";
	static String sharedSpace="";
	static String OctaneType="";
	
	
	static String csvfile="";
	
	static String defaultWS="";
	static String JiraUDF=""; //The UDF containing the Jira Id
	static String JiraUDFToken="";
	static String JiraUDFURL="";
	
 static ArrayList<String> userList=new ArrayList<String>();
	/**
	 * Arguments 0 to 11 are read by index, so too few arguments throw
	 * ArrayIndexOutOfBoundsException, which the outer catch prints before anything is sent.
	 */
	public static void main(String[] args) throws Exception 
	{		
		try
		{
				//Get Inputs
			    protocol=args[0];
			    serverport=args[1];
			    TOKEN_REQUEST_URL = protocol+"://"+serverport+"/authentication/sign_in";
			    CLIENT_ID=args[2];
		        CLIENT_SECRET=args[3];
		        
		        sharedSpace=args[4];
		        theWorkspace=args[5];
		        OctaneType=args[6];
		        
		        JiraUDF=args[7];
		        JiraUDFToken=args[8];
		        JiraUDFURL=args[9];
		        
				
				try
				{
				// Query Octane and Get the list
				        System.out.println("Step 1: Authenticate with Client ID & Client Secret");
				        System.out.println("********************************************************************************");
				      
				        boolean authed=authenticatewithOctane();
				        
				        if (authed) {
				            System.out.println("Authenticated");
				            System.out.println("********************************************************************************");
				            
						       String Datetoquery=args[10];
						        // The date argument D becomes the Octane filter "last_modified GE
						        // ^D^", with the surrounding double quotes, and is URL-encoded
						        // below so the quotes, spaces and carets can go in the query
						        // string.
						        String thequery="\"last_modified GE ^"+Datetoquery+"^\"";
						        
						       String urlstr = URLEncoder.encode(thequery);
						       
						       System.out.println("Using Octane Query-->"+thequery);
						       System.out.println("********************************************************************************");
						       // page by page, until all items of the query are read
						       JSONArray jsonArray = new JSONArray();
						       // total starts at 1 so the loop runs at least once; the offset of
						       // each request is the number of items collected so far, e.g. a
						       // total_count of 250 returned 100 at a time gives offsets 0, 100
						       // and 200.
						       int total=1;
						       while (jsonArray.length()<total) {
				              HttpGet getRequest = new HttpGet(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+theWorkspace+"/"+OctaneType+"?fields=closed_on,"+JiraUDF+"&offset="+jsonArray.length()+"&query="+urlstr);
				              System.out.println("Octane Request-->"+getRequest);
				              System.out.println("********************************************************************************");
				              getRequest.addHeader("content-type", "application/json");
				              
				              // execute the request
					            BufferedReader br = new BufferedReader(new InputStreamReader((client1.execute(getRequest).getEntity().getContent())));

					            String output;
					            String respStr="";			    
					           
					            // Lines are joined without separators, which the JSON parser does
					            // not need.
					            while ((output = br.readLine()) != null) {
					            	respStr+=output;                
					            }
					            br.close();
					            
					        	JSONObject jsonObjData = new JSONObject(respStr);
					        	//Get Data
					        	JSONArray page = (JSONArray) jsonObjData.get("data");	
					        	page.forEach(jsonArray::put);
					        	// An empty page sets total to 0 and ends the loop, even if
					        	// total_count was larger.
					        	total=page.length()>0 ? jsonObjData.getInt("total_count") : 0;
						       }
					        	System.out.println("Number of Records:"+jsonArray.length());
					        	
					        
					        	//Now Update Octane Closed Date from Jira
					        	for (int i = 0; i < jsonArray.length(); i++)
					        	{
					        	JSONObject json = jsonArray.getJSONObject(i);
					        	
					        	String ID=json.get("id").toString();
					        	
					          System.out.println(ID);            	
					            	

					            // org.json renders a JSON null as the text "null", so items whose
					            // Jira field is empty are skipped by the check below; a missing
					            // key throws and ends the whole loop in the catch further down.
					            String JiraID=json.get(JiraUDF).toString();
					            
					          //If there is a value
					            if (!JiraID.equalsIgnoreCase("null"))
					            {
					            	
					              //Get Current Octane Closed Date
					            	String octaneCloseDate=json.get("closed_on").toString();
					            
					        	    String closeddate=JIRAGetResolvedDate(JiraUDFToken,JiraUDFURL,JiraID);
					            	
					        	    // "null" means the Jira issue has no resolution date, so the
					        	    // item is left alone.
					        	    if (closeddate.equalsIgnoreCase("null"))
					        	    {
					        	    }
					        	    else
					        	    {
					        	    	
					        	    	//Only Fix
								         if (args[11].equalsIgnoreCase("FIX"))
								         {
									        	System.out.println("Updating Octane ID:"+ID+" -->Setting Closed Date Value to: "+closeddate+ " From "+ octaneCloseDate);
									        	
									        	//Update Octane Value with CLosed Date
									        	updateResolutionDate(ID,closeddate,"closed_on");
					        	    	   
								         }
								         else
								         {
							        	   // Any mode other than FIX, compared case-insensitively,
							        	   // only prints the Jira and Octane values side by side.
							        	   System.out.println("Test: Azure ID: "+JiraID+"--> Value:"+closeddate+", Octane ID:"+ID+" --> Value:"+octaneCloseDate);
								         }
								} //else end

					        	    //Authenticate again with a new client
							        authed=authenticatewithOctane();
					        	
					            
				             }// if null end
					        }// end records
				        }
				        else
				        {
				            System.out.println("Failed to authenticate!!!!");
				        }
				        System.out.println("--------->Done");
				} //try 1 end
				        catch (Exception e)
				        {
				        	e.printStackTrace();
				        }
				        
				// Closes the client made by the last sign-in, whichever method made it.
				client1.close();
				System.out.println("--------->Finished");
					        	
		} //try0
		
		catch (Exception ex)
		{
		  ex.printStackTrace();
		}
		

	} // main		


	//Update closed date
	private static void updateResolutionDate (String sourceID, String closeddate, String OctaneUDF)
	{

		   // Each update starts with its own sign-in, which closes and replaces client1 before the
		   // PUT is sent through it.
		   try
		   {
             //Authenticate against Octane
			boolean authed=authenticatewithOctane();
	        
	        if (authed) 
	        {
	            System.out.println("Authenticated");
	        }
			  HttpPut putRequest = new HttpPut(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+theWorkspace+"/"+OctaneType+"/"+sourceID);
			  
			  // add request headers
			  putRequest.addHeader("content-type", "application/json;charset=UTF-8");
			 
			  //Convert closeddate to Octane Format
			  DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
			  // The Jira date must match the pattern with milliseconds and an offset; a parse
			  // failure throws, the catch prints the message, and no PUT is sent for that item.
			  ZonedDateTime zdt = ZonedDateTime.parse(closeddate, dtf);
			  String thedate=zdt.toString();
			  System.out.println(thedate);
			  // The body is a one-field JSON object, e.g. {"closed_on": "<date>"}, with the date
			  // in ZonedDateTime's ISO form.
			  StringEntity entity = new StringEntity("{\"" + OctaneUDF + "\": \"" + thedate + "\"}");
			  
			  putRequest.setEntity(entity);
			

			  HttpResponse response = client1.execute(putRequest);
			  // The status is printed only; a failed update does not stop the loop in main.
			  int responsecode=response.getStatusLine().getStatusCode();
			  System.out.println(responsecode);

		   }
		   catch(Exception ex)
		   {
			 System.out.println(ex.getMessage());
			
		   }
		
		
	}
//**************************
// Get JIRA Date
	//*************************
		public static String JIRAGetResolvedDate(String PAT, String url, String jiraID)
		{
			
			// Stays empty if any step below throws, so the caller then gets "" instead of a date
			// or "null".
			String closeddate="";
			try
			{
				
				// This local client shadows the static field and is used only for the status check
				// below.
				CloseableHttpClient client1=HttpClientBuilder.create().build();

				String issueUrl = url+"/rest/api/2/issue/"+jiraID;
				
				HttpGet jiraRequest = new HttpGet(issueUrl);

		      // The whole argument, as bytes in the platform charset, is Base64-encoded and sent
		      // as the Basic credential.
		      String encodedPAT = Base64.encode(PAT.getBytes());

				
				jiraRequest.addHeader("Authorization", "Basic " + encodedPAT );
			    jiraRequest.addHeader("content-type", "application/json");



				 String code =client1.execute(jiraRequest).toString();
				  // The status is judged by the text of the response, and either branch only
				  // prints it.
				  if (code.contains("HTTP/1.1 200 OK"))
				 {
					 System.out.println("AZURE CODE:200");
				 }
				 else
				 {
					 
					 System.out.println("JIRA CODE:"+code);
				 }
				 
				// execute the request again on the shared client and read the body
		            BufferedReader br = new BufferedReader(new InputStreamReader((UpdateOctClosedJiraHF.client1.execute(jiraRequest).getEntity().getContent())));

		            String output;
		            String respStr="";
		            
		            while ((output = br.readLine()) != null) {
		            	respStr+=output;
		                
		            }
		            br.close();
		            
		        	JSONObject jsonObjData = new JSONObject(respStr);
		        	// The date is read from fields.resolutiondate; a JSON null there comes back as
		        	// the text "null".
		        	JSONObject fieldsObj = (JSONObject) jsonObjData.get("fields");
		        	
		        	//Get resolution date
		        	closeddate=fieldsObj.get("resolutiondate").toString();
		        	
		        	// Only the local client is closed; the shared one stays open.
		        	client1.close();
		            
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
			}
			return closeddate;
		}


	//*****************************************
	//  Authenticate with Octane
	//****************************************
	
	
	private static boolean authenticatewithOctane()
	{
		// Stays false unless the sign-in response reads 200 OK, including when any step throws.
		Boolean auth=false;
		try 
		{
			//Create the client
			if (client1!=null) client1.close();
			// A client built by HttpClientBuilder keeps cookies by default, so the session cookies
			// set by this sign-in travel with later requests made through client1.
			client1=HttpClientBuilder.create().build();
		    

		    // assemble data for token request
		    HttpPost postRequest = new HttpPost(TOKEN_REQUEST_URL);
		    // Sends {"client_id": ..., "client_secret": ...} as the sign-in body.
		    StringEntity entity = new StringEntity(new JSONObject().put("client_id", CLIENT_ID)
		        .put("client_secret", CLIENT_SECRET).toString());
		    postRequest.addHeader("content-type", "application/json");
		    postRequest.setEntity(entity);

		    // execute request and get token response
		    String code =client1.execute(postRequest).toString();

		    int pos=0;
		    int end=0;
		    pos=code.indexOf("OCTANE_USER=");
		    end=code.indexOf(";",pos);
		    // 12 is the length of "OCTANE_USER=", so the value runs from just after the equals
		    // sign up to the next semicolon.
		    OCTANE_USER=code.substring(pos+12,end);
		    
		    //LWSSO_COOKIE_KEY=
		    pos=code.indexOf("LWSSO_COOKIE_KEY=");
		    end=code.indexOf(";",pos);
		    // 17 is the length of "LWSSO_COOKIE_KEY=", cut the same way.
		    LWSSO_COOKIE_KEY=code.substring(pos+17,end);

			System.out.println("*******************************************");
		    
			// Success is read from the status line text of the response, as in the Jira status
			// check.
			auth=code.contains("HTTP/1.1 200 OK");
		} catch (Exception e) 
		{
         // The message is printed and false is returned, so callers go on without a session.
         System.out.println(e.getMessage());	
		}
		
		return auth;
	}



    

}
