/*
 * Builds outgoing HTTP requests against two services and keeps their shared settings and session
 * data in static fields. main prints a URL-encoded file name, then asks apiConnectionAttachments
 * for a connection configured for a binary upload with basic authentication. authenticate creates
 * the Apache client stored in client1 and copies two cookie values out of the token response.
 * getusersdetails reuses that same client1, so authenticate has to run first, and it appends one
 * comma-joined line per user to the list it is given.
 */
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class AzureAttachments {
    /**
     * Created by authenticate and reused by getusersdetails; it stays null until authenticate
     * runs.
     */
    static  HttpClient client1 = null;
    static String protocol ="";
    static  String serverport ="";
     /**
      * Filled by authenticate from the text of the token response.
      */
     static String  OCTANE_USER="";
     static String  LWSSO_COOKIE_KEY="";
     static String  TOKEN_REQUEST_URL ="";
    static String  CLIENT_ID ="" ;
     static String  CLIENT_SECRET ="";
      static String theWorkspace ="";
    static String csvfile="";
    static String defaultWS="";
    static ArrayList<String> userList= new ArrayList<>();

    public static void main(String[] args) throws Exception {
        try {
            System.out.println(URLEncoder.encode("#Test.png"));
            // The returned connection is not used afterwards, and nothing is sent because connect
            // and getOutputStream are never called.
            apiConnectionAttachments("YOUR_PERSONAL_ACCESS_TOKEN", new URL("https://dev.azure.com/example-org/_apis/wit/attachments?//fileName=d://#Test.png&api-version=6.0"));


        }catch(Exception ex)
        {
            ex.printStackTrace();
        }


    }

    /**
     * Only configures the connection and does not open it; it returns null if openConnection
     * throws.
     */
    public static HttpURLConnection apiConnectionAttachments(String PAT, URL url )
    {
        HttpURLConnection con=null;
        try {
            // Basic auth with an empty user name and the personal access token as password
            String AuthStr=":"+PAT;
            // Encodes with the platform default charset; for example, a token "abc" gives ":abc",
            // which encodes to "OmFiYw==".
            String encodedPAT = Base64.encode(AuthStr.getBytes());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Authorization", "Basic "+ encodedPAT);
            // Allows a caller to write the attachment bytes through getOutputStream later.
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            // The request line says POST while the override header asks the server to treat it as
            // PATCH; setRequestMethod must run before the connection is made.
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/octet-stream");
        }catch(Exception e)
        {
          System.out.println(e.getMessage());
        }
    return con;
    }
    private static boolean  authenticate()
    {
        Boolean auth=false;
        try
        {
            // Each call replaces client1 with a new client, so any later getusersdetails call uses
            // this newest one.
            client1 = HttpClientBuilder.create().build();
            HttpPost request1 = new HttpPost(TOKEN_REQUEST_URL);
            System.out.println("client_id:" + CLIENT_ID +"," + "client_secret:" + "****" );
            StringEntity params = new StringEntity("{\"client_id\": \"" + CLIENT_ID +"\",\"client_secret\": \""  +CLIENT_SECRET + "\"}");
            request1.addHeader("content-type", "application/json");
            request1.setEntity(params);
            // Searches the string form of the whole response object, not its body.
            String code = client1.execute(request1).toString();
            System.out.println(code);
            int pos= code.indexOf("OCTANE_USER=");
            int pos2= code.indexOf(";",pos);
            // The offset 12 is the length of "OCTANE_USER=", so "OCTANE_USER=abc;" yields "abc";
            // if the key is absent, substring may throw, and the method then returns false.
            OCTANE_USER =code.substring(pos+12,pos2);
            System.out.println(OCTANE_USER);

            pos= code.indexOf("LWSSO_COOKIE_KEY=");
            pos2= code.indexOf(";",pos);
            // The offset 17 is the length of "LWSSO_COOKIE_KEY=".
            LWSSO_COOKIE_KEY =code.substring(pos+17,pos2);
            System.out.println(LWSSO_COOKIE_KEY);

            System.out.println("*******************************************");

            // Reached only if every step above completed without an exception.
            auth=true;

        }catch(Exception e)
        {
            System.out.println(e.getMessage());
        }
        return auth;

    }

    /**
     * The parameter hides the static userList, so lines go to whatever list the caller passes; the
     * returned wrkID is always an empty string.
     */
    private static String getusersdetails(ArrayList<String> userList)
    {
        String wrkID="";
        try {
            // Fails with a NullPointerException, caught below, if client1 has not been created
            // yet.
            HttpGet request20= new HttpGet(protocol + "://" +serverport +"/api/shared_spaces/"+defaultWS+"/users?fields=email,first_name,full_name,id,last_name,name");
            request20.addHeader("content-type", "application/json");
            BufferedReader br = new BufferedReader(new InputStreamReader((client1.execute(request20).getEntity().getContent())));
            String output;
            System.out.println("Output  .... ");
            String respStr="";
            // Lines are joined with no separator, which keeps the JSON text intact.
            while ((output = br.readLine()) != null) {
                respStr = respStr + output;
                System.out.println(output);
            }
            br.close();
            JSONObject jsonObjData = new JSONObject(respStr);
            System.out.println("Number of Records:"+jsonObjData.get("total_count"));
            JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
            String ID;
            String firstname;
            String lastname;
            String fullname;
            String name;
            String email;

            // If any record lacks one of these fields, get throws and the remaining records are
            // skipped, while lines already added stay in the list.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json2 = jsonArray.getJSONObject(i);
                ID = json2.get("id").toString();
                System.out.println(ID);
                fullname = json2.get("full_name").toString();
                System.out.println(fullname);
                firstname=json2.get("first_name").toString();
                System.out.println(firstname);
                lastname=json2.get("last_name").toString();
                System.out.println(lastname);
                name=json2.get("name").toString();
                System.out.println(name);
                email = json2.get("email").toString();
                System.out.println(email);
                // The fields are stored in this order: id, full_name, first_name, last_name, name,
                // email.
                userList.add(ID+","+fullname+","+firstname+","+lastname+","+name+","+email);

            }
        }catch(Exception e)
        {
            System.out.println(e.getMessage());
        }

        return wrkID;
    }

}
