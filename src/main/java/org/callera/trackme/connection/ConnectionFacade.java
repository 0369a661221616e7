package org.callera.trackme.connection;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.DriversLogEntrySerializer;

/**
 * Each request opens its own HttpURLConnection and always disconnects it in a finally block.
 * Subclasses supply the base headers through getHeaderMap.
 */
public abstract class ConnectionFacade {
    /**
     * Timeout in milliseconds, passed to setConnectTimeout and setReadTimeout for every request.
     */
    private int timeout = 3000;

    private String connectionURL = null;

    /**
     * Instantiates a new connection facade
     *
     * @param connectionURL The connection url for the rest calls
     */
    public ConnectionFacade(String connectionURL) {
        setConnectionURL(connectionURL);
    }

    /**
     * Sends an http get request to the url configured in the connection facade
     * and parses the json response into an object of the given type.
     *
     * @return The parsed response object, or null if any problems occurred
     */
    public <T> T sendGetRequest(Class<T> clazz, String additionalLocation, Map<String, String> parameterMap) {
        HttpURLConnection connection = null;
        try {
            URL configUrl = getConnectionURL();

            if(additionalLocation != null) {
                configUrl = new URL(getConnectionURL().toString() + additionalLocation);
            }

            connection = prepareRequest(ConnectionMethod.GET, configUrl, parameterMap);

            DataInputStream in = new DataInputStream(connection.getInputStream());
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(new InputStreamReader(in), clazz);
        } catch (IOException e) {
            Log.e("Connection", "sendGetRequest: Error executing GET request because of I/O exception: ", e);
        } catch (Exception e) {
            Log.e("Connection", "sendGetRequest: Error executing GET request: ", e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    public String sendSimpleGetRequest(String additionalLocation) {
        return sendSimpleGetRequest(additionalLocation, null);
    }

    /**
     * Sends an http get request to the remote url.
     * Returns only the recovered response message as string.
     *
     * @param additionalLocation A path string appended to the connection url
     * @return A string containing the complete request result body, or null if any problems occurred
     */
    public String sendSimpleGetRequest(String additionalLocation, Map<String, String> parameterMap) {
        HttpURLConnection connection = null;
        try {
            URL configUrl = getConnectionURL();

            if(additionalLocation != null) {
                configUrl = new URL(getConnectionURL().toString() + additionalLocation);
            }

            connection = prepareRequest(ConnectionMethod.GET, configUrl, parameterMap);

            // Reads the response
            DataInputStream in = new DataInputStream(connection.getInputStream());

            try(BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                StringBuilder response = new StringBuilder();
                String responseLine = null;
                // readLine drops line terminators, so each line gets its own back.
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine).append('\n');
                }
                return response.toString();
            }
        } catch (IOException e) {
            Log.e("Connection", "sendGetRequest: Error executing GET request because of I/O exception: ", e);
        } catch (Exception e) {
            Log.e("Connection", "sendGetRequest: Error executing GET request: ", e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Returns only the status code of a http request
     * @return The http response code
     */
    public int sendGetRequestStatusOnly() {
        // A null URL makes prepareRequest fall back to the configured connection URL.
        return sendRequest(ConnectionMethod.GET, null, null);
    }

    public int sendPostRequest(Object object, String additionalUrlString) {
        return sendRequest(object, ConnectionMethod.POST, additionalUrlString, null);
    }

    public int sendPutRequest(Object object, String additionalUrlString) {
        return sendRequest(object, ConnectionMethod.PUT, additionalUrlString, null);
    }

    public int sendDeleteRequest() {
        return sendRequest(ConnectionMethod.DELETE, null, null);
    }

    /**
     * Sends a request to the remote link with a post body of an object parameter.
     *
     * @param object The object that should be send in the body as json.
     * @param additionalLocation A string value which should be attached to the uri
     * @return The http response code of the connection
     */
    public int sendRequest(Object object, ConnectionMethod connectionMethod, String additionalLocation, Map<String, String> parameterMap) {
        // A null body is rejected before any connection is opened.
        if(object == null) {
            throw new IllegalStateException("Error executing using method: " + connectionMethod + " request because object or content type is/are null: " + object);
        }

        HttpURLConnection connection = null;
        try {
            URL configUrl = getConnectionURL();

            if(additionalLocation != null) {
                configUrl = new URL(getConnectionURL().toString() + additionalLocation);
            }

            connection = prepareRequest(connectionMethod, configUrl, parameterMap);

            // Writes the post body
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(DriversLogEntry.class, new DriversLogEntrySerializer())
                    .create();
            String jsonString = gson.toJson(object);
            Log.i("JSON", "sendRequest: " + jsonString);
            OutputStream os = connection.getOutputStream();
            byte[] input = jsonString.getBytes("utf-8");
            os.write(input, 0, input.length);

            int responseCode = connection.getResponseCode();

            // Only a 200 response opens the input stream, and it is closed without reading the
            // body. Other codes are returned as they are.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                DataInputStream in = new DataInputStream(connection.getInputStream());
                in.close();
            }

            return responseCode;
        } catch (Exception e) {
            // The message shows the base connection string, not the URL extended by
            // additionalLocation.
            throw new IllegalStateException("Error executing using method: " + connectionMethod + " request for URL " + connectionURL, e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    public <T> T sendResultRequest(Class<T> clazz, Object object, ConnectionMethod connectionMethod, String additionalLocation, Map<String, String> parameterMap) {
        if(object == null) {
            throw new IllegalStateException("Error executing using method: " + connectionMethod + " request because object or content type is/are null: " + object);
        }

        HttpURLConnection connection = null;
        try {
            URL configUrl = getConnectionURL();

            if(additionalLocation != null) {
                configUrl = new URL(getConnectionURL().toString() + additionalLocation);
            }

            connection = prepareRequest(connectionMethod, configUrl, parameterMap);

            // Writes the post body
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(DriversLogEntry.class, new DriversLogEntrySerializer())
                    .create();
            String jsonString = gson.toJson(object);
            OutputStream os = connection.getOutputStream();
            byte[] input = jsonString.getBytes("utf-8");
            os.write(input, 0, input.length);

            int responseCode = connection.getResponseCode();

            // A response body is parsed only for 200. Every other code, including other 2xx codes,
            // yields null.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                // Reads the response
                DataInputStream in = new DataInputStream(connection.getInputStream());
                gson = new GsonBuilder().create();
                return gson.fromJson(new InputStreamReader(in), clazz);
            }

            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Error executing using method: " + connectionMethod + " request for URL " + connectionURL, e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a request to the given url.
     *
     * @param connectionMethod The method we call
     * @param relativeOrAbsoluteURL The url to call; if null, {@link #connectionURL} is used
     * @param parameterMap Additional header entries
     * @return The http response code of the connection, or 500 on I/O errors
     */
    public int sendRequest(ConnectionMethod connectionMethod, URL relativeOrAbsoluteURL, Map<String, String> parameterMap) {
        HttpURLConnection connection = null;
        try {
            connection = prepareRequest(connectionMethod, relativeOrAbsoluteURL, parameterMap);

            return connection.getResponseCode();
        } catch (IOException e) {
            Log.e("Connection", "sendRequest: Error executing request: " + connectionMethod, e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }

        // An I/O failure is reported as 500, so callers cannot tell it apart from a real server
        // 500.
        return HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    /**
     * Enumeration which describes the http methods which are available.
     */
    public enum ConnectionMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Sets a connection url string receive api calls to
     * @param connectionURL The connection url of the connection facade
     */
    protected void setConnectionURL(String connectionURL) {
        // Only null is rejected here. A malformed string fails later in getConnectionURL, at
        // request time.
        if(connectionURL == null) {
            throw new IllegalArgumentException("Url parameter of the connection facade must be not null");
        }

        this.connectionURL = connectionURL;
    }

    /**
     * Returns a url object for the connection url string.
     *
     * @return The connection url
     * @throws MalformedURLException
     */
    protected final URL getConnectionURL() throws MalformedURLException {
        // A new URL is parsed on every call, and a MalformedURLException surfaces from the request
        // methods.
        return new URL(connectionURL);
    }

    /**
     * Prepares a connection according to the http request method and parameter map.
     *
     * @param connectionMethod The request method the connection is used with
     * @param parameterMap Additional entries merged into the request header
     * @return A connection to a url of the connection context
     * @throws IOException Is thrown when any I/O errors occurs on the streams
     */
    protected HttpURLConnection prepareRequest(ConnectionMethod connectionMethod, URL configUrl, Map<String, String> parameterMap) throws IOException {
        // If null: take connection url
        if(configUrl == null) {
            configUrl = getConnectionURL();
        }

        HttpURLConnection conn = (HttpURLConnection) configUrl.openConnection();

        // We merge the passed parameters into a header
        Map<String, String> headerMap = new HashMap<String, String>(getHeaderMap());
        if(parameterMap != null) {
            headerMap.putAll(parameterMap);
        }

        // Sets the appropriate parameters
        headerMap.forEach((k, v) -> {
            conn.setRequestProperty(k, v);
        });

        // Output is enabled only for PUT and POST. The body-writing methods call getOutputStream,
        // so they depend on being used with one of these.
        if(ConnectionMethod.PUT.equals(connectionMethod) || ConnectionMethod.POST.equals(connectionMethod)) {
            conn.setDoOutput(true);
        }

        conn.setRequestMethod(connectionMethod.name());

        if(!ConnectionMethod.DELETE.equals(connectionMethod)) {
            conn.setDoInput(true);
        }

        // Both the connect and the read timeout are set from timeout in milliseconds, so a
        // silent server can't hang the caller.
        conn.setConnectTimeout(getTimeout());
        conn.setReadTimeout(getTimeout());

        return conn;
    }

    /**
     * Returns the header containing the key value pairs.
     *
     * @return A map containing the header name as key and the header value as value
     */
    protected abstract Map<String, String> getHeaderMap();
}
