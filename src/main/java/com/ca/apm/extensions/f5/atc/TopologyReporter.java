/*
 * Builds JSON documents with Jackson and posts them to the agent's connected server through a
 * RemoteHttpCallClient. The posts go to two endpoints: a configuration (icon, metric specifiers,
 * alert mappings) and a topology graph holding one vertex for a virtual server.
 * createPerformanceSpecifier produces object strings that reportConfiguration embeds raw into its
 * metricSpecifiers array, so specifiers are built before configuration is reported. Both reporting
 * methods write into an in-memory byte stream, turn it into a string once the root object is
 * closed, and only then send it. Failures are logged rather than thrown, and all three methods
 * share the static logger.
 */
package com.ca.apm.extensions.f5.atc;

import com.ca.apm.extensions.f5.F5StatisticsCollectorInvoker;
import com.ca.apm.extensions.f5.util.IF5AgentConstants;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.io.ExtendedFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

public class TopologyReporter {

    /**
     * Copied from F5StatisticsCollectorInvoker.logger when this class initializes, so a later
     * reassignment of that field is not seen here.
     */
    static IModuleFeedbackChannel logger  = F5StatisticsCollectorInvoker.logger;

    /**
     * Returns one metric specifier object, meant to be passed raw into reportConfiguration. An
     * empty list gives an empty "metricNames" array.
     */
    public static String createPerformanceSpecifier(String section,String metricFormat,List<String> metricNames) throws IOException {

        JsonFactory jsonFactory = new JsonFactory();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonGenerator jg = jsonFactory.createGenerator(out, JsonEncoding.UTF8);
        try{
            jg.writeStartObject();
            {
                // Produces
                // {"metricSpecifier":{"format":metricFormat,"type":"EXACT"},"agentSpecifier":{"format":"<agent>","type":"EXACT"},"section":section,"metricNames":[...],"filter":{}}.
                jg.writeFieldName("metricSpecifier");
                jg.writeStartObject();
                jg.writeStringField("format", metricFormat);
                jg.writeStringField("type", "EXACT");
                jg.writeEndObject();

                jg.writeFieldName("agentSpecifier");
                jg.writeStartObject();
                jg.writeStringField("format", "<agent>");
                jg.writeStringField("type", "EXACT");
                jg.writeEndObject();

                jg.writeStringField("section", section);

                jg.writeFieldName("metricNames");
                jg.writeStartArray();
                {
                    // Names are written as JSON strings in the list's iteration order.
                    Iterator<String> itr = metricNames.iterator();
                    while(itr.hasNext()){
                        jg.writeString(itr.next());
                    }
                }
                jg.writeEndArray();

                jg.writeFieldName("filter");
                jg.writeStartObject();
                jg.writeEndObject();
            }
            jg.writeEndObject();
            // The generator buffers its output, so it must be flushed before the byte stream is
            // read, or the returned string could be cut short.
            jg.flush();
            return out.toString();
        }finally {
            // Runs after the return value has been built, and also when writing throws, so the
            // generator and stream are closed on every path.
            jg.close();
            out.close();
        }
    }

    /**
     * Builds one configuration document keyed by atcVertexId and posts it to
     * /apm/appmap/ats/extension/configure. Returns true only on a 200 or 409 reply and false
     * otherwise, including when no server is connected or any step throws. Each metricSpecifiers
     * entry must already be a complete JSON value, because it is inserted raw.
     */
    public static boolean reportConfiguration(IAgent agent, String version, List <String> metricSpecifiers,List <String> alertMappings , String atcVertexId){

        JsonFactory jsonFactory = new JsonFactory();

        // Stays false unless the server answers 200 or 409.
        boolean lRes = false;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonGenerator jg = null;
        try {
            jg = jsonFactory.createGenerator(out, JsonEncoding.UTF8);
        } catch (IOException e) {
            logger.error("Error while initialising JsonGenerator instance, configuration will not be reported to EM.");
            e.printStackTrace();
            // Nothing has been written or sent yet, so the method just reports failure.
            return lRes;
        }

        try{
            if(jg != null){
                jg.writeStartObject();
                {
                    // Root shape is
                    // {"id":..,"version":..,"icons":{id:svg},"metricSpecifiers":{id:[...]},"alertMappings":{id:[...]},"perspectives":[]},
                    // with id being atcVertexId.
                    jg.writeStringField("id", atcVertexId);
                    jg.writeStringField("version", version);
                    jg.writeFieldName("icons");
                    jg.writeStartObject();
                    {
                        jg.writeFieldName(atcVertexId);
                        {
                            ExtendedFile extensionDir = agent.IAgent_getExtensionAdministrator().getOptionalExtensionDirectory();

                            // The config directory path is built from the agent's optional
                            // extension directory plus the F5 directory and config directory
                            // names.
                            ExtendedFile configDir = new ExtendedFile(extensionDir.getAbsolutePath()+File.separator+IF5AgentConstants.F5_DIRECTORY_NAME+File.separator+IF5AgentConstants.F5_CONFIG_DIRECTORY_NAME);

                            String kConfigDir = configDir.getAbsolutePath();

                            // LOGO_SVG is joined straight onto the directory path with no
                            // separator added. A missing file throws here, the outer catch handles
                            // it, and nothing is posted.
                            BufferedReader br = new BufferedReader(new FileReader(kConfigDir+IF5AgentConstants.LOGO_SVG));

                            try {
                                StringBuilder sb = new StringBuilder();
                                // Reads line by line and appends "\n" after each line, so every
                                // line ending becomes "\n" and the text always ends with one. The
                                // whole file becomes the single string value of the icon field.
                                String line = br.readLine();

                                while (line != null) {
                                    sb.append(line);
                                    sb.append("\n");
                                    line = br.readLine();
                                }
                                jg.writeString(sb.toString());
                            } finally {
                                // Closes the reader even when writing the icon string fails.
                                br.close();
                            }
                        }
                    }
                    jg.writeEndObject();

                    jg.writeFieldName("metricSpecifiers");
                    jg.writeStartObject();
                    {
                        jg.writeFieldName(atcVertexId);
                        jg.writeStartArray();

                        Iterator<String> itr = metricSpecifiers.iterator();
                        while(itr.hasNext()){
                            String metricSpecifier = itr.next();
                            // writeRawValue copies the text unchanged, so strings from
                            // createPerformanceSpecifier appear as nested objects rather than
                            // quoted strings.
                            jg.writeRawValue(metricSpecifier);
                        }
                        jg.writeEndArray();

                    }
                    jg.writeEndObject();

                    jg.writeFieldName("alertMappings");
                    jg.writeStartObject();
                    {
                        jg.writeFieldName(atcVertexId);
                        jg.writeStartArray();
                        {
                            Iterator<String> itr = alertMappings.iterator();
                            while(itr.hasNext()){
                                String alertMapping = itr.next();
                                // Unlike the specifiers, alert mappings are escaped and written as
                                // quoted JSON strings.
                                jg.writeString(alertMapping);
                            }
                        }
                        jg.writeEndArray();
                    }
                    jg.writeEndObject();

                    // Always sent as an empty array.
                    jg.writeFieldName("perspectives");
                    jg.writeStartArray();

                    jg.writeEndArray();
                }
                jg.writeEndObject();
                jg.flush();

                String retval =  out.toString();

                // The post happens only when that connection is enabled and a server is connected;
                // otherwise the method returns false without logging anything.
                if (agent.IAgent_isIsengardEnabled() && agent.IAgent_getIsengardServerConnection().getConnectedServer() != null) {

                    RemoteHttpCallClient remoteHttpCallClient = new RemoteHttpCallClient(agent.IAgent_getIsengardServerConnection().getConnectedServer().getPostOffice());

                    RemoteHttpResponse ret = remoteHttpCallClient.doPost("/apm/appmap/ats/extension/configure",retval,null);
                    // A 409 is logged as already configured but still counts as success. For
                    // example, 409 returns true, 200 returns true, and 500 logs a warning and
                    // returns false.
                    if (ret.getHttpCode() == 409) {
                        logger.warn("F5 LTM Agent extension configuration has already made");
                        lRes = true;
                    } else if (ret.getHttpCode() != 200) {
                        logger.warn("Unexpected respond from configuration:"+ret.getHttpCode()+"reason"+ret.getReasonPhrase());
                        agent.IAgent_getModuleFeedback().info("Post request sent to EM for configuration"+retval);
                    } else{
                        logger.info("Configuration sent to EM successfully. Configuration is:"+retval);
                        lRes = true;
                    }
                }
            }else{
                logger.error("JsonGenerator instance is NULL, configuration will not be reported to EM.");
            }
        }catch(Exception e){
            // Any failure in reading the icon, writing JSON or posting ends up here and leaves
            // lRes false; the stack trace is printed only with debug logging on.
            agent.IAgent_getModuleFeedback().error("Error occured while reporting configuration");
            if(logger.isDebugEnabled()){
                e.printStackTrace();
            }
        }finally{
            /**
             *  Close the json generator regardless of the status
             */
            try {
                // jg cannot be null here, because a failed creation returned before this try was
                // entered. Close failures are only logged, so they never change the returned
                // value.
                jg.close();
            } catch (IOException e) {
                logger.warn("Unable to close the JsonGenerator instance used while reporting  the Configuration");
                if(logger.isDebugEnabled()){
                    e.printStackTrace();
                }
            }

            /**
             *  Close the output stream regardless of the status
             */
            try {
                out.close();
            } catch (IOException e) {
                logger.warn("Unable to close the output stream used to report the Configuration");
                if(logger.isDebugEnabled()){
                    e.printStackTrace();
                }
            }
        }
        return lRes;
    }

    /**
     * Posts a graph with one vertex and no edges to /apm/appmap/ats/graph/store. virtualServer is
     * "host" or "host:port". The outcome shows only in the logs because nothing is returned.
     */
    public static void reportTopology(IAgent agent, String virtualServer, String atcVertexId){

        logger.debug("Reporting topology for virtual server : "+virtualServer);
        JsonFactory jsonFactory = new JsonFactory();
        String port = null;
        String hostName = null;

        /**
         *  Use Byte array output stream instead of a normal print stream
         */
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         *  Create the JSonGenerator. Catch the exception if one occurs.
         */
        JsonGenerator jg = null;
        try {
            jg = jsonFactory.createGenerator(out, JsonEncoding.UTF8);
        } catch (IOException e) {
            logger.error("Error while initialising JsonGenerator instance, Topology will not be reported to EM");
            e.printStackTrace();
            return;
        }

        /**
         *  Actual work is done here
         */
        try {
            /** host|process|agent qualified name of this agent */
            String[] agentTriplet = agent.IAgent_getHostProcessAgentTriplet();
            // For a triplet ["h","p","a"] this gives "h|p|a"; the first three elements are read.
            String agentQualifiedName = agentTriplet[0]+"|"+agentTriplet[1]+"|"+agentTriplet[2];

            if(jg != null){
                jg.writeStartObject();
                jg.writeFieldName("graph");
                jg.writeStartObject();
                jg.writeFieldName("vertices");
                jg.writeStartArray();

                try{
                    // For example "vs1:8443" gives host "vs1" and port "8443", while "vs1" alone
                    // gives port "80". Only the first two pieces of the split are used.
                    if(virtualServer.contains(":")){
                        String[] hostDetails = virtualServer.split(":");
                        hostName = hostDetails[0];
                        port = hostDetails[1];
                    }else{
                        hostName = virtualServer;
                        port = 80+"";
                    }
                    logger.debug("host for reporting topology : "+hostName+", port : "+port);

                    // The host is replaced by its canonical name. A loopback address such as one
                    // for "localhost" is replaced instead by the local machine's canonical name,
                    // so the vertex never names the loopback host.
                    InetAddress addr = InetAddress.getByName(hostName);
                    hostName = addr.getCanonicalHostName();
                    /**
                     *  if the above resolved to a loop back address, resolve it
                     *  to the local host name.
                     */
                    if(addr.isLoopbackAddress()){
                        hostName = InetAddress.getLocalHost().getCanonicalHostName();
                    }
                }catch(Exception e){
                    logger.error("Error occured while initializing virtual server details during Topology reporting");
                    if(logger.isDebugEnabled()){
                        e.printStackTrace();
                    }

                    // The finally block still runs and closes both streams; the partly written
                    // JSON is discarded and nothing is posted.
                    return;
                }
                jg.writeStartObject();

                // For example atcVertexId "X", host "h.local" and port "443" give "X:h.local:443",
                // which serves as both the vertex id and its name.
                String externalId = atcVertexId+":"+hostName+":"+port;

                jg.writeStringField("id", externalId);

                jg.writeFieldName("attributes");
                jg.writeStartObject();

                jg.writeStringField("name", externalId );

                jg.writeStringField("type",atcVertexId);

                jg.writeStringField("agent", agentQualifiedName);

                jg.writeStringField("hostname", hostName);

                // Adds three attributes per address that the canonical host name resolves to,
                // numbered from 1. With two addresses this gives proxy.1.* and proxy.2.*, both
                // with the same port and host. A failed lookup here throws to the outer catch.
                int proxyNum = 1;
                for(InetAddress addr : InetAddress.getAllByName(hostName)){
                    jg.writeStringField("TTPlugin.correlation.proxy."+proxyNum+".source.ip",addr.getHostAddress());

                    jg.writeStringField("TTPlugin.correlation.proxy."+proxyNum+".source.port",port);

                    jg.writeStringField("TTPlugin.correlation.proxy."+proxyNum+".source.host",hostName);
                    ++proxyNum;
                }

                // Closes attributes, vertex and vertices in that order; edges is then written as
                // an empty array before the graph and root objects are closed.
                jg.writeEndObject();
                jg.writeEndObject();
                jg.writeEndArray();
                jg.writeFieldName("edges");
                jg.writeStartArray();
                jg.writeEndArray();
                jg.writeEndObject();
                jg.writeEndObject();
                jg.flush();
                String retVal = out.toString();
                logger.debug("ATC Topology being reported : "+retVal);

                // Unlike reportConfiguration, this does not check whether a server is connected.
                // If getConnectedServer returns null, the resulting NullPointerException is caught
                // by the outer catch.
                RemoteHttpCallClient remoteHttpCallClient = new RemoteHttpCallClient(agent.IAgent_getIsengardServerConnection().getConnectedServer().getPostOffice());

                RemoteHttpResponse ret = remoteHttpCallClient.doPost("/apm/appmap/ats/graph/store",retVal,null);

                // Only 200 counts as success here; a 409 is logged as unexpected, along with the
                // response body and the posted JSON.
                if (ret.getHttpCode() != 200) {
                    logger.warn("Unexpected respone from topology store : "+ret.getHttpCode()+" "+ret.getReasonPhrase()+" Body:"+ret.getResponseBody());
                    logger.warn("Post request sent to EM for graph with vertices and it's attributes : "+retVal);
                } else{
                    logger.info("Graph topology  sent to EM successfully");
                }
            }else{
                logger.error("JsonGenerator instance is NULL, configuration will not be reported to EM.");
            }
        }catch(Exception e){
            // Any failure from the agent triplet, JSON writing or the post is reported to module
            // feedback and not rethrown.
            agent.IAgent_getModuleFeedback().error("Error occured while reporting Topology");

            if(logger.isDebugEnabled()){
                e.printStackTrace();
            }
        }finally{
            /**
             *  Close the json generator regardless of the status
             */
            try {
                // jg is non-null here for the same reason as in reportConfiguration: the
                // failed-creation return happens before this try.
                jg.close();
            } catch (IOException e) {
                logger.warn("Unable to close the JsonGenerator instance used while reporting  the Topology");
                if(logger.isDebugEnabled()){
                    e.printStackTrace();
                }
            }

            /**
             *  Close the output stream regardless of the status
             */
            try {
                out.close();
            } catch (IOException e) {
                logger.warn("Unable to close the output stream used to report the Topology");
                if(logger.isDebugEnabled()){
                    e.printStackTrace();
                }
            }
        }
    }
}
