/*
 * Queues commands that arrive as JSON arrays and runs them one at a time on the geolocation thread
 * pool. enqueue parses each [name, argument] array into a CommandRunner and appends it to a shared
 * static list under that list's lock. The first caller to flip the draining flag starts runNext,
 * which removes the head command and executes it on the pool. run dispatches on the name to a
 * handler, and the handler's report through ResultCallback calls drainQueue, which starts the next
 * command. When the list is empty the flag is cleared, so a later enqueue starts draining again.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one parsed command, while the static members hold the queue shared by all
 * instances.
 */
public class CommandRunner implements Runnable {
    public static final String TAG = Application.ibGnl("");
    private static final String NAME = Application.ibGnl("");

    /**
     * Guarded by synchronizing on the list itself; commands run in insertion order because runNext
     * always removes index 0.
     */
    private static final List<CommandRunner> pendingCommands = new ArrayList<>();
    /**
     * True while a chain of runNext calls is in progress; the compareAndSet in enqueue keeps a
     * second chain from being started while one is running.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    private final String command;
    /**
     * Second element of the command array, or null when the array holds only the name;
     * checkPayloadType checks its runtime type for each command.
     */
    private Object argument = null;
    private ResultCallback callback;
    /**
     * Set in execute and held weakly; getContext fails the command if the context has been
     * collected.
     */
    private WeakReference<Context> contextRef;

    /**
     * Keeps its text in its own field and exposes it through toString, which prefixes a fixed
     * string; the log lines use that form.
     */
    static class CommandException extends Exception {
        private final String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.ibGnl("") + message;
        }
    }

    /**
     * Index 0 is read as the command name and index 1, when present, as the argument; an empty
     * array raises JSONException, which is rethrown as CommandException.
     */
    private CommandRunner(JSONArray json) throws CommandException {
        try {
            command = json.getString(0);
            if (json.length() > 1) {
                argument = json.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.ibGnl(""));
        }
    }

    public static void enqueue(Context context, JSONArray payload) {
        synchronized (pendingCommands) {
            try {
                // A payload whose first element is itself an array is treated as a batch, and
                // every element must then be a command array. Example: [["x"],["y",true]] queues
                // two commands, while ["x",true] queues one. An empty payload fails at get(0) and
                // is only logged; a later non-array element stops the batch but keeps the commands
                // already queued.
                if (payload.get(0).getClass() == JSONArray.class) {
                    int len = payload.length();
                    for (int i=0;i<len; i++) {
                        enqueue(payload.getJSONArray(i));
                    }
                } else {
                    enqueue(payload);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.ibGnl("") + e.getMessage()));
            }
        }
        // Checked outside the lock; only the caller that moves the flag from false to true starts
        // draining, and others rely on the running chain to pick up their commands.
        if (draining.compareAndSet(false, true)) {
            runNext(context);
        }
    }

    /**
     * Called from the finished command's ResultCallback to continue the chain.
     */
    static void drainQueue(Context context) {
        runNext(context);
    }

    private static void enqueue(JSONArray json) {
        try {
            // A malformed command is logged and dropped, so the rest of a batch is still queued.
            pendingCommands.add(new CommandRunner(json));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private void execute(Context context, ResultCallback callback) {
        // Context and callback are stored before submission so that run sees them on the pool
        // thread.
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    private static void runNext(final Context context) {
        synchronized (pendingCommands) {
            // Clearing the flag inside the lock pairs with enqueue adding under the same lock: a
            // command added after this check finds the flag false and starts a new chain.
            if (pendingCommands.isEmpty()) {
                draining.set(false);
                return;
            }
            CommandRunner cmd = pendingCommands.remove(0);
            // Success and failure both move on to the next command; a failure is only logged.
            cmd.execute(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    drainQueue(context);
                }
                @Override
                public void onFailure(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.ibGnl("")), error);
                    drainQueue(context);
                }
            });
        }
    }

    /**
     * Compares exact runtime classes, so a null argument or a value of any other class fails.
     * Example: changePace with the argument 1 fails because Integer is not Boolean.
     */
    private void checkPayloadType(Class<?> clazz) throws CommandException {
        if (argument == null) {
            throw new CommandException(command + Application.ibGnl("") + clazz + Application.ibGnl(""));
        }
        if (argument.getClass() != clazz) {
            throw new CommandException(command + Application.ibGnl("") + clazz + Application.ibGnl("") + argument.getClass().toString());
        }
    }

    /**
     * Dispatches the command on the thread pool and reports the result to the callback.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.ibGnl("") + command + Application.ibGnl("") + argument + Application.ibGnl(""));
        try {
            // Names are compared ignoring case and the first match wins; an unmatched name fails
            // the command, which runNext logs before continuing.
            if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                stop();
            } else if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                // Both names share applyTrackingMode and differ only in the mode value passed.
                applyTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                applyTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.ibGnl(""))) {
                destroyLog();
            } else {
                callback.onFailure(new CommandException(Application.ibGnl("") + command));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        }
    }


    private void stop() throws CommandException {
        // The next queued command waits until the stop result arrives.
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private void applyTrackingMode(int trackingMode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);

        boolean isEnabled = config.getEnabled();
        // Computed before setTrackingMode overwrites the stored mode. Example: stored 0, requested
        // 1, tracking enabled gives true, so changeTrackingMode is used; if tracking is disabled
        // or the mode already matches, start is called instead.
        boolean trackingModeChanging = (config.getTrackingMode() != trackingMode);
        config.setTrackingMode(trackingMode);

        // The command is reported done when a location arrives, and failed with the error code as
        // its text otherwise.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation tsLocation) {
                callback.onSuccess();
            }
            @Override
            public void onError(Integer errorCode) {
                callback.onFailure(new CommandException(errorCode.toString()));
            }
        };

        if (trackingModeChanging && isEnabled) {
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    private void changePace() throws CommandException {
        checkPayloadType(Boolean.class);

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean) argument;
        // Only a real change reaches changePace; requesting the current state succeeds at once.
        // Example: stored moving true with argument true gives immediate success.
        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    callback.onFailure(new CommandException(error));
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void updateConfig() throws CommandException {
        checkPayloadType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(getContext());
        // Success is reported as soon as updateWithJSONObject returns, with no asynchronous step.
        config.updateWithJSONObject((JSONObject) argument);

        callback.onSuccess();
    }

    private void addGeofence() throws CommandException {
        checkPayloadType(JSONObject.class);
        try {
            BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
            // A bad geofence definition becomes a command failure instead of an exception leaving
            // this method.
            bgGeo.addGeofence(buildGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException|TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        checkPayloadType(JSONArray.class);

        JSONArray data = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();
        int len = data.length();
        // All geofences are built before any is added, so the first invalid entry fails the whole
        // command and nothing is added.
        for (int i = 0; i < len; i++) {
            try {
                geofences.add(buildGeofence(data.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onFailure(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        checkPayloadType(String.class);

        Context context = getContext();
        String identifier = String.valueOf(argument);
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);

        bgGeo.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    // A missing argument is treated as an empty list of identifiers.
    private void removeGeofences() throws CommandException {
        if (argument == null) {
            argument = new JSONArray();
        }
        checkPayloadType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray array = (JSONArray) argument;
            int len = array.length();
            for (int i=0; i<len; i++) {
                // Elements are converted with toString, so a number 7 becomes the identifier "7".
                identifiers.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Each field is set only when its key is present; checking the combined values is left to
     * build, which may throw TSGeofence.Exception.
     */
    private static TSGeofence buildGeofence(JSONObject data) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (data.has(Application.ibGnl(""))) {
            builder.setIdentifier(data.getString(Application.ibGnl("")));
        }
        if (data.has(Application.ibGnl(""))) {
            builder.setLatitude(data.getDouble(Application.ibGnl("")));
        }
        if (data.has(Application.ibGnl(""))) {
            builder.setLongitude(data.getDouble(Application.ibGnl("")));
        }
        if (data.has(Application.ibGnl(""))) {
            // Read as a double and narrowed to float.
            builder.setRadius((float) data.getDouble(Application.ibGnl("")));
        }
        if (data.has(Application.ibGnl(""))) {
            // The cast requires the JSON value to already be a Boolean; a string such as "true" is
            // not converted.
            builder.setNotifyOnEntry((Boolean) data.get(Application.ibGnl("")));
        }
        if (data.has(Application.ibGnl(""))) {
            builder.setNotifyOnExit((Boolean) data.get(Application.ibGnl("")));
        }
        if (data.has(Application.ibGnl(""))) {
            builder.setNotifyOnDwell((Boolean) data.get(Application.ibGnl("")));
        }
        if (data.has(Application.ibGnl(""))) {
            // Cast to Integer, so the JSON value must be an integer-typed number.
            builder.setLoiteringDelay((Integer) data.get(Application.ibGnl("")));
        }
        if (data.has(Application.ibGnl(""))) {
            builder.setExtras(data.getJSONObject(Application.ibGnl("")));
        }
        return builder.build();
    }

    private void uploadLog() throws CommandException {
        checkPayloadType(String.class);
        // The string argument is passed as the upload destination together with a newly created
        // query.
        final String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Takes no argument, and any value in argument is ignored.
     */
    private void destroyLog() throws CommandException {
        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Throwing here lets run report the failure, so the queue still advances when the context is
     * gone.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.ibGnl(""));
        }
        return context;
    }
    /**
     * Each command must make one call here for the queue to continue, since the next command
     * starts only from these callbacks.
     */
    interface ResultCallback {
        void onSuccess();
        void onFailure(CommandException error);
    }
}
