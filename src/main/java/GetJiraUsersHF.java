/*
 * Builds a delimited report of user accounts from a server's REST API. main reads six positional
 * arguments into static fields. GetJIRAUsers then pages through every group returned by the groups
 * picker, and after that pages through each group's members, adding one row per member. main
 * removes duplicate rows, sorts them, and writes them with a header line to both the console and
 * the report file. protocol, serverport, user_password and delimiter must be set before either
 * request method runs, because every URL, Authorization header and row is built from them.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetJiraUsersHF {
   
    /**
     * Shared client slot: GetJIRAUsers and CreateJiraUsers each put a newly built client here on
     * every loop pass instead of reusing one.
     */
    static HttpClient client1 = null;   

    static String protocol="";
    static  String serverport="";
    static  String logintype="";
    static  String user_password="";
    static  String defaultWS="";

    /**
     * Joins the four fields of every row and of the header line; it is written as given, with no
     * quoting around the fields.
     */
    static String delimiter="";
    
    /**
     * userList gets one string per member per group page, in the form key, FullName, username,
     * emailAddress joined by delimiter. groupList gets group names from every picker page, and
     * those names are deduplicated and sorted before any member lookup.
     */
    static  ArrayList<String> userList = new ArrayList();
    static  ArrayList<String> groupList = new ArrayList();
          
  
    /**
     * Arguments in order are protocol, server:port, login type, user:password, delimiter and
     * report path. With fewer than six arguments, args[5] throws before the try block, so nothing
     * is requested.
     */
    public static void main(String[] args) throws Exception {  
        
        protocol=args[0];
        serverport=args[1];
        logintype=args[2];
        user_password=args[3];
        delimiter=args[4];
        String outputReport=args[5];
        
        // The usage banner only appears after all six arguments were read, so it is printed only
        // on runs that already have them.
        System.out.println("****************************************");
        System.out.println("Parameters:");
        System.out.println("protocol");
        System.out.println("serverport");
        System.out.println("logintype Basic or Token");
        System.out.println("User:Pasword or User:Token");
        System.out.println("File delimiter");
        System.out.println("outputReport");
        System.out.println("****************************************");
        System.out.println("");
                
        try {
                 //Get an arraylist of all the users         
                 userList= GetJIRAUsers(userList);
                       
                 // Row count before deduplication; compare it with the count printed after the set
                 // pass to see how many rows came from users who belong to several groups.
                 System.out.println(userList.size());
              
              
                 // Set membership compares whole row strings, so a user listed in several groups
                 // collapses to one row only when all four fields came back identical each time.
                 HashSet<String> h = new HashSet(userList);

                 // clear the list
                 userList.clear();

                 // add the elements back, without duplicates
                 userList.addAll(h);
                    
                 System.out.println(userList.size());
                 
                 // Natural String order; key is the first field, so rows sort by key first and
                 // then by the rest of the row text.
                 Collections.sort(userList);
                 
                 System.out.println("key"+delimiter+"FullName"+delimiter+"username"+delimiter+"emailAddress");
                 // Opening by path creates the file or truncates an existing one; naming UTF-8
                 // keeps non-ASCII display names independent of the platform default charset.
                 PrintWriter writer = new PrintWriter(outputReport, "UTF-8");
                 writer.println("key"+delimiter+"FullName"+delimiter+"username"+delimiter+"emailAddress");
                                  
                 for (int i =0; i < userList.size(); i++) {
                   System.out.println(userList.get(i));
                   writer.println(userList.get(i)); 
                 }
                 // Closing flushes the buffered rows to the file.
                 writer.close();
            
                 System.out.println("-----------Finished!---------------");
            
        } catch (Exception ex) {
            // A failure inside GetJIRAUsers arrives here as IllegalStateException, which is thrown
            // before the writer is opened, so the stack trace is printed and no report file is
            // created.
            ex.printStackTrace();
        }
       
      
    
    }
    /**
     * Appends to the list it is given and returns that same list. Phase one collects group names
     * into the static groupList, and phase two turns each group's members into rows.
     */
    private static ArrayList<String> GetJIRAUsers(ArrayList<String> userList) {
        //Collect all groups, then the users of each group
        String encoded = DatatypeConverter.printBase64Binary(user_password.getBytes());

        try {
                         // Paging state for the group picker: countlookinGrp is the startAt offset
                         // and toplookinGrp is the maxResults value, and both advance by 50 per
                         // page.
                         boolean keepalookinGrp = true;
                         int countlookinGrp=0;
                         int toplookinGrp = 50; 
                         
                            while (keepalookinGrp){
                           
                            client1 = HttpClientBuilder.create().build();  
              
                            String url2 =protocol+"://"+serverport+"/rest/api/2/groups/picker?startAt="+countlookinGrp+"&maxResults="+toplookinGrp;
                            HttpGet request1 = new HttpGet(url2);   
                            
                            request1.addHeader("Authorization", "Basic "+encoded);
                            
                            request1.addHeader("content-type", "application/json");                          
                            // The response's toString gives the status line and headers for
                            // logging; the execute inside the reader below sends the same request
                            // again, and the body is read from that second response.
                            String code = client1.execute(request1).toString(); 
                            System.out.println(code);
 

                            BufferedReader br = new BufferedReader(new InputStreamReader((client1.execute(request1).getEntity().getContent()))); 
                             
                            System.out.println("Output  .... ");
                            String output;
                           String respStr = "";
                           // Lines are joined without separators, which keeps the JSON valid
                           // because line breaks there are only whitespace.
                           while ((output = br.readLine()) != null) {
                                respStr = respStr + output;                                    
                                 System.out.println(output);
                            }
                           br.close();
                            JSONObject jsonObjData = new JSONObject(respStr);
              
                           // "total" is the number of groups the server reports overall, and it
                           // alone decides when paging stops.
                           int noGrprecords=Integer.parseInt(jsonObjData.get("total").toString());
                           
                           JSONArray jsonArray = (JSONArray) jsonObjData.get("groups");
                           
                           for(int i = 0; i < jsonArray.length(); i++){
				  JSONObject json2 =jsonArray.getJSONObject(i);
                                  
                                      String name=json2.get("name").toString();
				     System.out.println(name);     
                                      groupList.add(name);
                                } 
                             // Trace with total 120: requests go out with startAt/maxResults 0/50,
                             // then 50/100, then 100/120 (capped). After the third page
                             // countlookinGrp is 150, which is at least 120, so the loop ends.
                             countlookinGrp=countlookinGrp+50;
                             toplookinGrp = toplookinGrp+50; 

                             if (toplookinGrp>=noGrprecords){
                                toplookinGrp=noGrprecords;
                              }
                              if (countlookinGrp>=noGrprecords){
                                keepalookinGrp = false;
                              }
                            }
                            //remove duplicates
                           
                             HashSet<String> h = new HashSet(groupList);
                             // Clears the list and refills it from the set, so each group name is
                             // queried once and groups are visited in alphabetical order.
                             groupList.clear();
                             groupList.addAll(h);
                             System.out.println(groupList.size());
                             Collections.sort(groupList);
                      
                   for (int i = 0; i < groupList.size(); i++) {
                       
                        // Paging state resets for each group; countlookin and toplookin are the
                        // start and end of the users[start:end] expansion range.
                        boolean keepalookin = true;
                        int countlookin=0;
                        int toplookin = 50; 
                            while (keepalookin){

                            HttpClient client2 = HttpClientBuilder.create().build();
      
                            String grpname=groupList.get(i);
                            System.out.println(grpname);
                            // The single-argument URLEncoder.encode uses the platform default
                            // charset and turns spaces into '+'.
                            grpname=URLEncoder.encode(grpname);
                            
                                // Trace for a group whose "size" is 120: the ranges requested are
                                // users[0:50], users[50:100], then users[100:120], after which
                                // countlookin reaches 150 and the loop stops.
                                String url3 =protocol+"://"+serverport+"/rest/api/2/group?groupname="+grpname+"&expand=users["+countlookin+":"+toplookin+"]";
                               
                            
                            HttpGet request2 = new HttpGet(url3);  

                            request2.addHeader("Authorization", "Basic "+encoded);
                            request2.addHeader("content-type", "application/json");
                           
                            String code2 = client2.execute(request2).toString();
                            System.out.println(code2);

                            BufferedReader br2 = new BufferedReader(new InputStreamReader((client2.execute(request2).getEntity().getContent()))); 

                            System.out.println("Output  .... ");
                            String output2;
                            String respStr2 = "";
                            while ((output2 = br2.readLine()) != null) {
                                 respStr2 = respStr2 +output2;
                                  System.out.println(output2);
                             }
                           br2.close();

                            JSONObject jsonObjData2 = new JSONObject(respStr2);
              
                            // The "users" object carries "size", the group's total member count
                            // that drives paging, and "items", the members in the requested range.
                            JSONObject jsonObjDatausers=( JSONObject) jsonObjData2.get("users");
                          
                            System.out.println("Number of Records:"+jsonObjDatausers.get("size"));
                            int norecords=Integer.parseInt(jsonObjDatausers.get("size").toString());
                            
                            JSONArray jsonArray1 = (JSONArray) jsonObjDatausers.get("items");
                            for(int i1 = 0; i1 < jsonArray1.length(); i1++){
				  JSONObject json21 =jsonArray1.getJSONObject(i1);
                                  
                                   String Fullname=json21.get("displayName").toString().trim();
                                   String username=json21.get("name").toString().trim();
                                   String key= json21.get("key").toString().trim(); 
                                   // optString gives an empty string when the account exposes no
                                   // email, so the row still has four fields. The other three use
                                   // get, which throws when a field is absent and ends the whole
                                   // run through the catch below.
                                   String emailAddress= json21.optString("emailAddress").trim(); 
                                   System.out.println(key+delimiter+Fullname+delimiter+username+delimiter+emailAddress);
                                   userList.add(key+delimiter+Fullname+delimiter+username+delimiter+emailAddress);
                            }
                             countlookin=countlookin+50;
                             toplookin=toplookin+50;
                             
                             // Capping the range end at the member count keeps the last expansion
                             // range from running past the final member.
                             if (toplookin>=norecords){
                                toplookin=norecords;
                              }
                              if (countlookin>=norecords){
                                keepalookin = false;
                              }
                         }
                   }
           
                       return userList;
        } catch(Exception e) {
            System.out.println(e.getMessage());
            // Any failure in either phase, including parse errors and missing JSON fields, is
            // rethrown as IllegalStateException carrying the original message.
            throw new IllegalStateException("Users not read: " + e.getMessage());
        }
    }
    /**
     * Posts accounts named Test2Test through Test1099Test, 1098 requests in all. It uses the Basic
     * scheme only when logintype equals "Basic" ignoring case, and otherwise sends the bare Base64
     * value as the Authorization header.
     */
    private static void CreateJiraUsers() {
        //Creates a large number of test users
         
          for (int U = 2; U <1100; U++) {
              
              try {
                  
                    client1 = HttpClientBuilder.create().build();
                         
                    String username="Test"+U+"Test";
                    String password="12345";
                    String email=username+"@somewhere.com";
                    String displayname=username+" "+"surname";
                    
                     /*The block to create user*/
                     StringEntity params = new StringEntity("{\"name\": \""+username+"\",\"password\": \""+password+"\","+"\"emailAddress\": \""+email+"\","+"\"displayName\": \""+displayname+"\","+"\"notification\" : \""+false+"\"}");
                        
                     String url2 =protocol+"://"+serverport+"/rest/api/2/user";
                     HttpPost request = new HttpPost(url2);
                     request.setEntity(params);

                     String encoded = DatatypeConverter.printBase64Binary(user_password.getBytes());
                     
                      if (logintype.equalsIgnoreCase("Basic")){
                            request.addHeader("Authorization", "Basic "+encoded);
                            }
                            else{
                                request.addHeader("Authorization",encoded);
                            }
                     
                    
                    request.addHeader("content-type", "application/json");

                    // The status line is logged from this execution; the reader below executes the
                    // POST again and prints that response's body.
                    String code = client1.execute(request).toString();
                    System.out.println(code);
                   

                    BufferedReader br = new BufferedReader(new InputStreamReader((client1.execute(request).getEntity().getContent()))); 
                   
                    
                               System.out.println("Output  .... ");
                               String output;
                              String respStr = "";
                              while ((output = br.readLine()) != null) {
                                   respStr = respStr + output;                                    
                                    System.out.println(output);
                               }
                              br.close();
              } catch(Exception e) {
                    System.out.println(e.getMessage());
                } 
         }
         System.out.println("*******************************************");
    }
}
