/*
 * Fetches current weather for a latitude and longitude from the OpenWeatherMap API in metric
 * units. It returns the parsed JSON body, or null when the response's "cod" field is not 200 or
 * any step throws.
 */
package com.alrevan.tanggalan;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FetchWeather {
    private static final String OPENWEATHERMAP_API = "https://api.openweathermap.org/data/2.5/weather?lat=%s&lon=%s&units=metric";
    public static JSONObject getJSON(Context context, String lat, String lon) {
        try {
            URL url = new URL(String.format(OPENWEATHERMAP_API, lat, lon));
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // The API key is sent as a request header taken from a string resource, not in the
            // query string.
            connection.setRequestProperty("x-api-key", context.getString(R.string.open_weather_maps_app_idku));
            StringBuilder builder = new StringBuilder(1024);
            // Reads the whole body line by line; try-with-resources closes the reader afterwards.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String tmp;
                while((tmp = reader.readLine()) != null){
                    builder.append(tmp).append("\n");}
            }
            JSONObject data = new JSONObject(builder.toString());

            if(data.getInt("cod") != 200) {
                return null;
            }

            return data;
        }catch(Exception e){
            System.out.println("Error fetch weather "+ e.toString());
            return null;
        }
    }

}
