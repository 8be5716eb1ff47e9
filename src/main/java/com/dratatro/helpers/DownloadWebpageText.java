/*
 * Runs one HTTP GET or POST on an AsyncTask background thread and returns a map holding a response
 * code string and, after a successful read, the body. The execute arguments are the URL, the
 * method, and for POST a "{k=v,k=v}"-style parameter string. When both the handler and the
 * receiver are set, onPostExecute posts the map to DownloadedContentReceiver.processResponse.
 * Otherwise the caller reads the map through AsyncTask.get. After an I/O failure, getResponseCode
 * makes a GET to the user-validation address to turn the failure into "401", "500" or "400".
 */
package com.dratatro.helpers;

import android.os.AsyncTask;
import android.os.Handler;

import com.dratatro.values.Constants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadWebpageText extends AsyncTask<String, Object, Map<String,String>> {
	private final Handler handler;
	private final DownloadedContentReceiver dwnloadProcessor;
	private final String userValidationAddress;

	public DownloadWebpageText(Handler handler, DownloadedContentReceiver dwnloadProcessor, String userValidationAddress) {
		this.handler = handler;
		this.dwnloadProcessor = dwnloadProcessor;
		this.userValidationAddress = userValidationAddress;		
	}

	@Override
	protected Map<String,String> doInBackground(String... params) {
		
		// Any method string other than "GET" is treated as POST, and request headers are passed as
		// null.
		return params[1].equals("GET") ? downloadGetUrl(params[0]) : downloadPostUrl(params[0],null,params[2]);
	}

	@Override
	protected void onPostExecute(final Map<String,String> result) {	
		// Blocking callers pass nulls here and read the result from AsyncTask.get instead of
		// through a callback.
		if(handler!=null && dwnloadProcessor!=null) {
			handler.post(new Runnable() { 
				public void run() {
					dwnloadProcessor.processResponse(result);
				}
	        });
		}	
	}
	
    public Map<String,String> downloadGetUrl(String rawUrl) {  
		Map<String,String> result = new HashMap<String,String>();
		
		// Only spaces are percent-encoded; other characters must already be valid in a URL.
		String myurl = rawUrl.replace(" ", "%20");

        HttpURLConnection conn = null;
        try{
            URL url = new URL(myurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");            
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);            
            conn.setDoInput(true);
            conn.connect();
            // For HTTP error statuses, HttpURLConnection.getInputStream throws IOException, so the
            // map gets "200" only when a body was actually read.
            String body = readIt(conn.getInputStream());
            conn.disconnect();
            
            result.put(Constants.responseCode,"200");
            result.put(Constants.responseBody, body);
        } catch (MalformedURLException invalidURLEx) {
        	if(!result.containsKey(Constants.responseCode)) {
				result.put(Constants.responseCode,"400");
			}
        } catch(IOException e) {
        	// A null validation address leaves the map with no code, which the receiver treats as
        	// invalid. A failing request to the validation address itself gets "400" directly;
        	// without that check, getResponseCode would call downloadGetUrl on that address again
        	// and could recurse.
        	if(userValidationAddress!=null) {
	        	if(rawUrl.startsWith(userValidationAddress)) {
	        		result.put(Constants.responseCode,"400");
	        	} else {
					result.put(Constants.responseCode,getResponseCode(rawUrl));
	        	}
			}
		}finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        
        return result;
    }

    public Map<String,String> downloadPostUrl(String urlString, String rHeaders, String fParameters) {
	    Map<String,String> requestHeaders = string2Map(rHeaders);
		Map<String,String> formParameters = string2Map(fParameters);
		
		Map<String,String> result = new HashMap<String,String>();
        DataOutputStream ostream = null;
        HttpURLConnection con = null;
        try {
        	URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);

            // Requests made through doInBackground have no headers, so this loop only runs for
            // direct callers that pass some.
            if(requestHeaders!=null) {
				Iterator<String> it = requestHeaders.keySet().iterator();
				while(it.hasNext()) {
					String headerName = it.next();
					String headerValue = requestHeaders.get(headerName);
					con.setRequestProperty(headerName, headerValue);				
				}
            }
			ostream = new DataOutputStream(con.getOutputStream());
			// Without form parameters nothing is sent or read and the result stays empty
            if(formParameters!=null) {
				Iterator<String> it = formParameters.keySet().iterator();
				int paramCount = 0;
				StringBuffer buf = new StringBuffer();
				while(it.hasNext()) {
					String parameterName = it.next();
					String parameterValue = formParameters.get(parameterName);
					// Pairs with null values are skipped, and the "&" goes only between written
					// pairs. For example "{a=1,b=x y}" produces "a=1&b=x+y", in HashMap iteration
					// order.
					if (parameterValue!=null) {
						parameterValue = URLEncoder.encode(parameterValue, "UTF-8");				

						if (paramCount > 0) {
							buf.append("&");
						}

						buf.append(parameterName).append("=").append(parameterValue);
						paramCount++;
					}
				}
				// writeBytes writes the low byte of each char, which is enough here because
				// URL-encoded text is ASCII.
				ostream.writeBytes(buf.toString());
		        String body = readIt(con.getInputStream());
		        con.disconnect();
	           
	           result.put(Constants.responseCode,"200");
	           result.put(Constants.responseBody, body);
			}
			
		} catch (MalformedURLException invalidURLEx) {
        	if(!result.containsKey(Constants.responseCode)) result.put(Constants.responseCode,"400");
        } catch (ProtocolException protEx) {
        	if(!result.containsKey(Constants.responseCode)) result.put(Constants.responseCode,"400");
		} catch (IOException e) {
			// The parameter string is passed along so getResponseCode can find an auth token in
			// it.
			result.put(Constants.responseCode,getResponseCode(fParameters == null ? "" : fParameters));
		}finally {
            if (ostream != null) {
                try {
                	ostream.flush();
                	ostream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }

        return result;
    }
    
    /**
     * Starts from "400". If the parameters contain auth_token, the query is the text from
     * auth_token onward, cut at the first comma. For example "x=1,auth_token=abc,y=2" gives
     * address + "?auth_token=abc". The validation GET's JSON body decides the result: a token
     * present without VALID_USER equal to "true" gives "401", INT_SERVER_ERROR equal to "true"
     * gives "500", and an unparseable body also gives "500". With no body, the result stays "400".
     */
    private String getResponseCode(String parameters) {
    	String result = "400";
    	if(userValidationAddress!=null) {
			String parametersAdded = userValidationAddress;
			if(parameters.contains(Constants.auth_token)) {
				parameters = parameters.substring(parameters.indexOf(Constants.auth_token.toString()));
				parametersAdded = parametersAdded + "?"+parameters;
				if(parametersAdded.contains(",")) parametersAdded = parametersAdded.substring(0, parametersAdded.indexOf(','));
			}
			Map<String,String> validResult = downloadGetUrl(parametersAdded); 
			if(validResult!=null && validResult.containsKey(Constants.responseBody)) {
				try {
					JSONObject jsonObj = new JSONObject(validResult.get(Constants.responseBody));
					if((parameters.contains(Constants.auth_token) && (!jsonObj.has(Constants.VALID_USER) || !"true".equals(jsonObj.getString(Constants.VALID_USER)))))
						result = "401";
					else if(jsonObj.has(Constants.INT_SERVER_ERROR) && "true".equals(jsonObj.getString(Constants.INT_SERVER_ERROR)))
						result = "500";
				} catch (JSONException je) {
					je.printStackTrace();
					result = "500";
				}
			}
		}
    	
    	return result;    	
    }
    
    // Parses "{key=value,key=value}" into a map
    private Map<String,String> string2Map(String mapString) {
		// Every brace is removed wherever it appears, then the string is split into pairs at each
		// comma.
		return mapString==null ? null : stringArray2Map(mapString.replace("{", "").replace("}", "").split(","));
    }
    
	private Map<String,String> stringArray2Map(String[] mapAsString) {
		Map<String,String> result = new HashMap<String,String>();
		for(int i=0;i<mapAsString.length;i++) {
			// Pieces without "=" or with an empty value are dropped. With more than one "=", only
			// the text between the first and second is kept, so "a=b=c" maps a to "b".
			String[] splitted = mapAsString[i].split("=");
			if(splitted.length>1) {
				result.put(splitted[0], splitted[1]);
			}
		}
		return result;
	}

    /**
     * Reads one char at a time with the platform default charset until end of stream, and does not
     * close the stream.
     */
    public String readIt(InputStream stream) throws IOException {  
        InputStreamReader isr = new InputStreamReader(stream);
        int c;

        StringBuffer buffer = new StringBuffer();

        while ((c = isr.read()) != -1) {
            buffer.append((char)c);
        }

        return buffer.toString();  
    }
}
