/*
 * Turns a comment's user, text and star values into a JSON object with Gson and a custom
 * serializer. Also compares the app's signing certificate hash with two entries of an int-array
 * resource.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.talrolor.kino.hd.R;

public class CommentsHelper {
    public static class GetJS implements JsonSerializer<Arrays.Comments.CommentArray> {
        @Override
        public JsonElement serialize(Arrays.Comments.CommentArray src,Type typeOfSrc,JsonSerializationContext context) {
            // Keys are written in the fixed order user, text, star, each value as a JSON string
            // primitive.
            JsonObject object = new JsonObject();
            object.add("user", new JsonPrimitive(src.getUser()));
            object.add("text",new JsonPrimitive(src.getText()));
            object.add("star",new JsonPrimitive(src.getStar()));
            return object;
        }
    }
    public static String GetAsJson(String user, String text, String star){
        Arrays.Comments.CommentArray p = new Arrays.Comments.CommentArray(user,text,star);
        // A fresh builder and adapter are made on each call. GetAsJson("a","b","5") returns
        // {"user":"a","text":"b","star":"5"}.
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(Arrays.Comments.CommentArray.class, new GetJS());
        Gson gson = builder.create();
        return gson.toJson(p);
    }
    // Exits the app when the signing certificate hash matches neither of the expected values
    public static void Comments(Context context, int i){
        int curhash = 0;
        try {
            // Only the first signature's hashCode is compared, against entries 3 and 6 of the
            // resource array.
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            curhash = signatures[0].hashCode();
            boolean curhashprev = (curhash == context.getResources().getIntArray(R.array.zona_tracker_test_seo)[3]);
            boolean curhashbenlocker = (curhash == context.getResources().getIntArray(R.array.zona_tracker_test_seo)[6]);
            if(!(curhashprev || curhashbenlocker)){
                System.exit(0);
            }
        } catch (Exception e) {
        }
    }
}
