package com.bravotor.parkour;

import android.location.Location;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

/**
 * <p>A thread that sends a location to the venue search server.</p>
 * <p>The venues found are handed back to the engine to pick the closest one.</p> 
 * <p> Internet access must be enabled on the client device for this task to work.</p>
 */
final class VenueSearchTask extends Thread{
    private CoreEngine engine;
    private Location location;
    
    VenueSearchTask(CoreEngine theEngine, Location theLocation){
        super();
        engine = theEngine;
        location = theLocation;
    }
    
    @Override
    public void run() {
        double userLat = location.getLatitude();
        double userLng = location.getLongitude();
        HttpURLConnection urlConnection = null;
        try {
        	// The setting parkour.search.url points the search at another server.
        	URL url = new URL(System.getProperty("parkour.search.url", "https://search.venues.example/search"));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // The body is built by string concatenation. It asks for at most 7 venues within 60
            // meters.
            String body = "{\"latitude\":"+ userLat +",\"longitude\":"+ userLng +",\"radius\": 60,\"limit\": 7}";
            // Never used. The writer encodes the body itself.
            byte[] outputBytes = body.getBytes("UTF-8");
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(body);
            writer.flush();
            writer.close();
            os.close();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String result = CoreEngine.readStream(in);
            // Parsing and the check-in run on this background thread.
            engine.newVenue(result, location);

        } catch (MalformedURLException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        catch (JSONException e) {
        	e.printStackTrace();
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Only sets this thread's interrupt flag as it ends.
            currentThread().interrupt();
        }
    }
    
    
};
