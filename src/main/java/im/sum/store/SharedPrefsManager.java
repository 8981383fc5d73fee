/*
 * Loads the list of server nodes saved in shared preferences and installs it into the application
 * object. The saved string is JSON with a nested object whose keys are integer priorities and
 * whose values are nodes. A TreeMap sorts the entries by priority before they become the list. The
 * fields are set when an instance is built, so the application must already be created.
 */
package im.sum.store;

import android.content.Context;
import android.content.SharedPreferences;

import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefsManager {
    /**
     * Field initializers call app() during construction, which throws if the application object
     * has not been created yet.
     */
    Context context = SUMApplication.app().getApplicationContext();
    SharedPreferences sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    /**
     * Read once at construction; preference changes made afterwards are not seen by this instance.
     */
    String nodesListSettings = sharedPref.getString(context.getString(R.string.saved_nodes_list), "");

    /**
     * Returns true only when a non-empty list was parsed and passed to setNodesList, which also
     * restarts the node cursor.
     */
    public boolean setNodesFromSharedPrefs() {
        boolean isSuccess = false;
        Log.d("setNodesFromSharedPrefs", "32 " + nodesListSettings);
        if (nodesListSettings != null) {
            Log.d("setNodesFromSharedPrefs", "34");
            List<String> nodesList = getNodeList(nodesListSettings);
            if (nodesList != null && nodesList.size() > 0) {
                Log.d("setNodesFromSharedPrefs", "37");
                SUMApplication.app().setNodesList(nodesList);
                isSuccess = true;
            } else {
                Log.d("setNodesFromSharedPrefs", "41");
            }
        } else {
            Log.d("setNodesFromSharedPrefs", "45");

        }
        return isSuccess;
    }

    /**
     * Any exception gives null instead of a list. This includes a number-format error from a key
     * that is not an integer, and the null map that getPriorityNodes returns for JSON that does
     * not parse.
     */
    public List<String> getNodeList(String nodeListSettings) {
        List<String> nodesList = null;
        try {
            Map<Integer, String> priorityNodes = getPriorityNodes(nodeListSettings);
            // TreeMap values come in ascending key order, so the list is sorted by priority.
            nodesList = new ArrayList<>(priorityNodes.values());
        } catch (Exception e) {
        }
        return nodesList;
    }

    /**
     * Example: {"<nodes object>": {"2": "b", "1": "a"}} gives {1=a, 2=b}. Keys that parse to the
     * same integer, such as "1" and "01", keep only the value put last. A JSONException gives
     * null.
     */
    public Map<Integer, String> getPriorityNodes(String nodeListSettings) {
        Map<Integer, String> priorityNodesMap;
        try {
            priorityNodesMap = new TreeMap<>();
            JSONObject settings = new JSONObject(nodeListSettings);
            JSONObject nodes = settings.getJSONObject(context.getString(R.string.saved_nodes_object));
            // names() returns null for an empty object, so keys.length() throws
            // NullPointerException. That exception is not a JSONException, so it reaches
            // getNodeList, whose catch turns it into null.
            JSONArray keys = nodes.names();
            for (int i = 0; i < keys.length(); ++i) {
                String priority = keys.getString(i); // Here's your key
                String value = nodes.getString(priority); // Here's your value
                priorityNodesMap.put(Integer.parseInt(priority), value);
            }
        } catch (JSONException exception) {
            priorityNodesMap = null;
        }
        return priorityNodesMap;
    }
}
