/*
 * Builds a developer dialog that gathers debugger settings and, when OK is pressed, enables the
 * debugger with them. The checkbox listeners add or remove debug tags, the spinner sets a capture
 * time and the username field is read at confirm time, all into one shared DebuggerConfiguration.
 * Two separate lab checkboxes skip that configuration and at once rewrite a JSON node list in
 * private shared preferences. The dialog is built in the constructor, so show can be called right
 * away.
 */
package im.sum.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.common.collect.ImmutableList;

import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.debuger.Debugger;
import im.sum.debuger.DebuggerConfiguration;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * DebugDialog Debugger dialog
 */
public class DebugDialog implements View.OnClickListener {

    private static final String TAG = DebugDialog.class.getSimpleName();

    private Context context;

    /**
     * Collects the tags, time and username from the dialog controls. It is created after
     * createDialog returns, but the listeners read this field only when they fire.
     */
    private DebuggerConfiguration configuration;

    private AlertDialog alertDialog;

    private int height = 500;
    private int width = 300;

    /**
     * Lab node checkboxes. writeNodesSettings reads both of them, so createDialog must assign them
     * before either listener fires.
     */
    CheckBox lab1;
    CheckBox lab2;

    /**
     * Dismisses the dialog when one has been built.
     */
    private View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }
    };

    /**
     * Creates the dialog and a new debugger configuration
     * @param context context used to build the dialog
     */
    public DebugDialog(Context context){
        this.context = context;
        // createDialog also assigns alertDialog itself, so this stores the same instance again.
        this.alertDialog = createDialog(context);
        configuration = DebuggerConfiguration.newConfiguration();
    }

    /**
     * createDialog  builds the dialog with debugger settings
     * @param context context used to build the dialog
     * @return dialog
     */
    private AlertDialog createDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialog =  inflater.inflate(R.layout.dialog_debug, null);

        lab1 = (CheckBox) dialog.findViewById(R.id.lab1);
        lab2 = (CheckBox) dialog.findViewById(R.id.lab2);

        // Both lab boxes share one listener because each change rewrites the whole node list from
        // the state of both boxes.
        lab1.setOnCheckedChangeListener(onCheckedLabNodes);
        lab2.setOnCheckedChangeListener(onCheckedLabNodes);

        // Each box's view tag must be the exact name of a DebugType constant, or valueOf throws
        // IllegalArgumentException when the box is toggled.
        List<CheckBox> checkBoxes =  new ImmutableList.Builder()
                .add((CheckBox)dialog.findViewById(R.id.debug_all))
                .add((CheckBox)dialog.findViewById(R.id.debug_app))
                .add((CheckBox)dialog.findViewById(R.id.debug_network_send))
                .add((CheckBox)dialog.findViewById(R.id.debug_network_receive))
                .add((CheckBox)dialog.findViewById(R.id.debug_db_send))
                .add((CheckBox)dialog.findViewById(R.id.debug_db_receive))
                .add((CheckBox)dialog.findViewById(R.id.debug_encryptor_encrypt))
                .add((CheckBox)dialog.findViewById(R.id.debug_encryptor_decrypt))
                .build();
        for(CheckBox checkBox:checkBoxes){
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking adds the tag and unchecking removes it, so the configuration only
                    // reflects changes made after these listeners are attached.
                    if(isChecked){
                        configuration.addTag(DebugType.valueOf(buttonView.getTag().toString()));
                    } else {
                        configuration.removeTag(DebugType.valueOf(buttonView.getTag().toString()));
                    }
                }
            });
        }

        // Read only when OK is pressed, not on each edit, so the last typed value is the one used.
        EditText usernameEdit = (EditText)dialog.findViewById(R.id.username);

        // Labels map to durations in milliseconds, e.g. 5*60*1000 = 300000. LinkedHashMap keeps
        // insertion order, so spinner positions 0 to 3 follow the labels in the order listed.
        final LinkedHashMap<String,Integer> time = new LinkedHashMap<String,Integer>() {{
                put("2  minutes",2*60*1000);
                put("5  minutes",5*60*1000);
                put("10 minutes",10*60*1000);
                put("15 minutes",15*60*1000);
        }};

        // The spinner items are the map keys, in insertion order.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context,android.R.layout.simple_spinner_item, time.keySet().toArray(new String[time.size()]));
        adapter.setDropDownViewResource(R.layout.dialog_spinner_debug);

        Spinner spinner = (Spinner)dialog.findViewById(R.id.time);
        spinner.setAdapter(adapter);
        spinner.setPrompt(context.getResources().getString(R.string.set_time));
        // Position 2 preselects "10 minutes", and the listener passes 600000 to setTime when that
        // selection is reported.
        spinner.setSelection(2);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label at the chosen position is looked up in the map again to get its
                // millisecond value.
                configuration.setTime(time.get(adapter.getItem(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        Button buttonOk = (Button) dialog.findViewById(R.id.button);
        // The whole inflated layout, OK button included, is shown through the title slot instead
        // of setView.
        builder.setCustomTitle(dialog);

        // The instance is kept in the field so the OK listener below can dismiss it.
        alertDialog = builder.create();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                configuration.setUserName(usernameEdit.getText().toString());


                Log.d(TAG,"configuration: " + String.valueOf(configuration));
                // Enables debugging with the assembled configuration and the application object,
                // then writes one test entry so the logging can be seen to work.
                Debugger.Debugger().enable(configuration, SUMApplication.app());
                Debugger.d(DebugArg.newBuilder()
                        .additional("Test log when start Debugger.")
                        .line(146)
                        .sources(this)
                        .build());
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
        return alertDialog;
    }

    /**
     * Show dialog
     */
    public void show() {
        if (alertDialog != null) {
            alertDialog.show();
            // Clearing these flags after show lets the EditText take focus and raise the soft
            // keyboard, which an AlertDialog blocks by default.
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * Only logs the clicked view.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG,"onClick:" + v);
    }


    /**
     * Any toggle of either lab box rewrites the stored node list at once, without waiting for the
     * OK button.
     */
    public CompoundButton.OnCheckedChangeListener onCheckedLabNodes =new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            writeNodesSettings();
        }
    };

    /**
     * Stores the checked lab servers as a JSON object keyed "0" for lab1 and "1" for lab2, wrapped
     * with a timestamp under the developer-mode node key. For example, with only lab2 checked it
     * saves {"app_nodes_list_datetime": "<now>", "app_nodes_list_key": {"1": <lab_server2>}}. With
     * neither box checked the key is removed instead, so readers find no entry rather than an
     * empty list.
     */
    private void writeNodesSettings(){
        try {

            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.APP_DEVELOPER_MODE), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();


            JSONObject labNodesList = new JSONObject();
            if(lab1.isChecked()){
                labNodesList.put("0",context.getString(R.string.lab_server1));
            }

            if(lab2.isChecked()){
                labNodesList.put("1",context.getString(R.string.lab_server2));

            }


            if(!lab1.isChecked() && !lab2.isChecked()) {
                //remove all from settings
                sharedPref.edit().remove(context.getString(R.string.APP_DEVELOPER_MODE_NODE_KEY)).commit();

            } else {

                JSONObject nodesListStorageObj = new JSONObject();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                nodesListStorageObj.put("app_nodes_list_datetime", dateFormat.format(date));
                nodesListStorageObj.put("app_nodes_list_key", labNodesList);
                // commit writes synchronously, so the value is stored before the listener returns.
                editor.putString(context.getString(R.string.APP_DEVELOPER_MODE_NODE_KEY),nodesListStorageObj.toString());
                editor.commit();
            }

        } catch (Exception e) {
            // Any failure, such as a JSONException from put, is logged and swallowed, and the
            // previously stored value stays in place.
            Log.d("BalanceDev","catch 289" + e.getMessage());

        }

    }


}
