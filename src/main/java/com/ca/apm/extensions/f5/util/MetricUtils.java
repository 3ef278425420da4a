/*
 * processGetRequest reads an F5 REST response into a string, and makeMetric turns a value into a
 * LongCounter entry of a MetricFeedBundle. deliverMetrics posts that bundle as JSON to an agent
 * URL. formatMetricName replaces colons and tildes in a name and trims one underscore from each
 * end. All logging goes through the feedback channel taken from F5StatisticsCollectorInvoker when
 * the class loads.
 */
package com.ca.apm.extensions.f5.util;

import com.ca.apm.extensions.f5.F5StatisticsCollectorInvoker;
import com.ca.apm.extensions.f5.util.jaxb.Metric;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MetricUtils {
	
	
	static IModuleFeedbackChannel logger  = F5StatisticsCollectorInvoker.logger;
	
	public static String processGetRequest(URL url, boolean auth, String user, String password) {
		
		HttpURLConnection con = null;
		InputStream responseStream = null;
		String response = null;
		try {
			// Authenticator.setDefault is JVM-wide, so these credentials apply to every later
			// connection in the process that requests authentication, not only this one.
			if (auth) {

				// Authenticate to access the REST API
				Authenticator.setDefault(new Authenticator() {

					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(user, password.toCharArray());
					}
				});
			}

			if (logger.isDebugEnabled())
				logger.debug("Querying with URL: " + url);

			// Get the Connection
			con = (HttpsURLConnection) url.openConnection();
			// Set the Request Method
			con.setRequestMethod(IF5AgentConstants.REQUEST_METHOD_GET);
			// The body is read as a stream; convertStreamToString closes it, so the close in
			// finally is a second close.
			responseStream = (InputStream) con.getContent();

			logger.debug("Received response from F5 for the URL: " + url);
			response = convertStreamToString(responseStream);
			logger.debug("Conversion complete");
		} catch (IOException e) {
			logger.error("Error in querying the F5 API : " + e.getMessage());
			if (logger.isDebugEnabled())
				e.printStackTrace();
		} finally {
			if (responseStream != null)
				try {
					responseStream.close();
				} catch (IOException e) {
					logger.warn("unable to close the resource in processGetRequest");
				}
			con.disconnect();
		}
		// Null when the request failed with an IOException, so callers must check for it.
		return response ;
	}
	
	private static String convertStreamToString(java.io.InputStream is) {
		// Decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			logger.debug("Converting the response from stream to String");
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings and each line gets a plain newline, so carriage
				// returns are dropped.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// A read failure is logged, and whatever was read so far is returned.
			logger.error("Error while converting the stream response: " + e.getMessage());
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	
	
	/**
	 * Adds a LongCounter metric to the bundle. A non-numeric value becomes 1
	 * when it matches the metric's converter label, otherwise 0.
	 * 
	 * @param metricPath
	 * @param dataObj
	 * @param mfb
	 * @param metric
	 */
	public static void makeMetric(String metricPath , String dataObj, MetricFeedBundle mfb,Metric metric ) {
		
		String regex = "\\d+";
		
		// Only unsigned digit strings pass through unchanged; values such as -5 or 2.5 are treated
		// as labels. For example, with label UP, a value of up gives 1 and down gives 0.
		if(!dataObj.matches(regex)) {
			if(dataObj.equalsIgnoreCase(metric.getConverter().getLabel()))
				dataObj = "1" ;
			else dataObj = "0" ;
		}
			
			mfb.addMetric("LongCounter", metricPath,dataObj);
	}
	
	/**
	 * Sends the metric bundle as JSON to the Agent at the given URL.
	 * 
	 * @param mfb
	 * @param apiUrl
	 */
	public static void deliverMetrics(MetricFeedBundle mfb , URL apiUrl) throws Exception {
		HttpURLConnection conn = null;
		try {
			// The bundle's toString is the JSON payload.
			String json = mfb.toString();
			conn = (HttpURLConnection) apiUrl.openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.getOutputStream().write(json.getBytes());
			// Only status 200 counts as success; any other code is logged, not thrown.
			int rc = conn.getResponseCode();
			if (rc != 200) {
				logger.error("error in writing");
			} else {
				logger.info("Succesfully written : " + mfb);
			}
		} 
		catch (MalformedURLException e) {
			logger.error("error in writing metrics to Agent due to: " + e.getMessage());
			e.printStackTrace();
		} 
		catch (IOException e) {
			logger.error("error in writing metrics to Agent due to: " + e.getMessage());
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}
	}
	
	
	public static String formatMetricName(String name) {
		// For example, a:b~c becomes a_b_c, and :x becomes _x and then x. Only one underscore is
		// trimmed at each end.
		String[] replacableChars = IF5AgentConstants.METRIC_NAME_FORMATTERS.split(",");
		for(int i =0 ; i < replacableChars.length; i++ )
			name = name.replace(replacableChars[i], IF5AgentConstants.REPLACER);
		
		if(name.startsWith(IF5AgentConstants.REPLACER))
			name = name.substring(1);
		if(name.endsWith(IF5AgentConstants.REPLACER))
			name = name.substring(0, (name.length()-1));
		
		return name ;	
	}


}
