/*
 * Joins an interactive room over the signaling socket, publishes the local stream, and pulls
 * remote streams on request. join() opens the socket; on connect it sends the room join, and the
 * join reply's address starts the pusher and a 3-second stream-list poll. The first list completes
 * the join and reports live roles. Each later list is compared with the one before it to report
 * roles that started or stopped, and the pullers of stopped roles are stopped. playClient() needs
 * the Connected state, so it does nothing until that first list has arrived.
 */
package tv.ixtavik.mrtc_interactive_lib;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.webrtc.SurfaceViewRenderer;

import tv.ixtavik.mrtc.MRTCException;
import tv.ixtavik.mrtc.MRTCPuller;
import tv.ixtavik.mrtc.MRTCPusher;
import tv.ixtavik.mrtc.MRTCSetting;

/**
 * Client state is shared with callbacks from the socket, pusher and pullers, and leave() returns
 * it to Closed. Polling and socket callbacks arrive through an Android Handler or the socket
 * library, so the fields are used without locks.
 */
public class MRTCInteractiveClient {
    private MRTCInteractiveSocket socket;
    private MRTCPusher pusher;

    private final Context appContext;
    private final SurfaceViewRenderer renderer;
    private final MRTCSetting setting;
    private final String host;

    private String channel;
    private String role;

    /**
     * Last stream list from the server, or null before the first poll result. Null means the next
     * result is treated as the one that completes the join.
     */
    private List<HashMap<String, String>> streamInfos;

    private Handler streamInfosHandler;
    private Runnable streamInfosRunnable;

    /**
     * Kept so that pulls started after enableRemoteAudio(false) are muted as soon as they start.
     */
    private boolean remoteAudioEnable = true;

    /**
     * Push address from the join reply; startPush reads it, so it must be set first.
     */
    private String mrtcAddr;

    private MRTCInteractiveClientRoomEvents roomEvents;

    private MRTCInteractiveClientState state;

    /**
     * Holds a role from the moment its pull is started; it is cleared when the pull disconnects,
     * fails or is stopped.
     */
    private HashMap<String, MRTCPuller> pullerHashMap = new HashMap<>();

    public interface MRTCInteractiveStatsEvents {
        void onStats(HashMap<String, String> stats);
    }

    public enum MRTCInteractiveClientState {
        kMRTCInteractiveClientClosed, kMRTCInteractiveClientConnecting, kMRTCInteractiveClientConnected, kMRTCInteractiveClientFailed;
    }

    public MRTCInteractiveClient(String host, Context appContext, SurfaceViewRenderer renderer, MRTCSetting setting) {
        this.host = host;
        this.appContext = appContext;
        this.renderer = renderer;
        this.setting = setting;
        socket = new MRTCInteractiveSocket();
        state = MRTCInteractiveClientState.kMRTCInteractiveClientClosed;
    }

    /**
     * Sets Connecting and reports it once the socket connect has been started. From there the
     * order is connect, join reply, start push and start polling, then the first stream list,
     * which sets Connected.
     */
    public void join(final String channel, final String role, final String password, final MRTCInteractiveClientRoomEvents roomEvents) {
        this.channel = channel;
        this.role = role;
        this.roomEvents = roomEvents;
        socket.connect(host, new MRTCInteractiveSocket.MRTCInteractiveSocketObserver() {
            @Override
            public void connectSuccess() {
                joinRoom(channel, role, password);
            }

            @Override
            public void connectFailed(MRTCException exception) {
                state = MRTCInteractiveClientState.kMRTCInteractiveClientFailed;
                roomEvents.joinFailed(exception);
                roomEvents.stateChanged(state);
            }

            @Override
            public void closed(String reason) {
                // leave() sets Closed before it disconnects, so a close caused by our own leave is
                // ignored here.
                if (state == MRTCInteractiveClientState.kMRTCInteractiveClientClosed) {
                    return;
                }
                // An unexpected close is reported as error 2016; leave() then sets Closed, and
                // that state is passed to stateChanged.
                MRTCException e = new MRTCException(MRTCException.MRTCExceptionType.kMRTCSignalingException, reason, 2016);
                roomEvents.onError(e);
                leave();
                roomEvents.stateChanged(state);
            }
        });
        state = MRTCInteractiveClientState.kMRTCInteractiveClientConnecting;
        roomEvents.stateChanged(state);
    }

    /**
     * State is set to Closed first so that the socket close and teardown errors triggered below
     * are recognised as expected by the callbacks that check for Closed.
     */
    public void leave() {
        state = MRTCInteractiveClientState.kMRTCInteractiveClientClosed;
        if (socket != null) {
            socket.disconnect();
        }
        stopPolling();
        if (pusher != null) {
            pusher.destory();
        }
        for (MRTCPuller puller : pullerHashMap.values()) {
            puller.stopPull();
        }
        // The next join() starts as on a new client: its first stream list completes the join.
        pullerHashMap.clear();
        streamInfos = null;
    }


    /**
     * Maps the role to an entry in the last stream list and pulls that entry's mrtc_addr into the
     * given renderer. Callers must wait for Connected, since streamInfos is null before then.
     */
    public void playClient(Context appContext, final String role, SurfaceViewRenderer renderer) {
        if (state != MRTCInteractiveClientState.kMRTCInteractiveClientConnected) {
            return;
        }
        // The map gains the role as its pull is started, so this returns for a pull starting or
        // running.
        if (pullerHashMap.containsKey(role)) {
            return;
        }
        final MRTCPuller puller = new MRTCPuller(appContext, new MRTCPuller.MRTCPullExceptionEvents() {
            @Override
            public void onMRTCPullException(MRTCException e) {
                // Errors with code 2015 are dropped only after the client is closed; any other
                // error is tagged with the role and passed to onError.
                if ((state == MRTCInteractiveClientState.kMRTCInteractiveClientClosed) && (e.code == 2015)) {
                    return;
                }
                roomEvents.onError(new MRTCException(e.type, String.format("role:%s %s", role, e.toString()), e.code));

            }
        });
        int index = convertRoleToIndex(role);
        // An unparsable role has already been reported by convertRoleToIndex. Example: with 4
        // streams, role "4" gives index 4, which is at least 4, so it is rejected with error 2017.
        if (index == -1) {
            return;
        } else if (index >= streamInfos.size()) {
            roomEvents.onError(new MRTCException(MRTCException.MRTCExceptionType.kMRTCConfigException, String.format("Play client failed:role:%s out of bounds", role), 2017));
            return;
        }
        HashMap<String, String> streamInfo = streamInfos.get(index);
        String addr = streamInfo.get("mrtc_addr");
        // Registered before startPull so that a second call for the same role returns early while
        // this pull is still starting.
        pullerHashMap.put(role, puller);
        puller.startPull(addr, renderer, new MRTCPuller.MRTCPullEvents() {
            @Override
            public void MRTCPullerDidStartPull() {
                if (!remoteAudioEnable) {
                    puller.mute();
                }
                roomEvents.playSuccess(role);
            }

            // Removing the role lets a later playClient for the same role start a new pull.
            @Override
            public void MRTCPullerDisconnected() {
                pullerHashMap.remove(role);
            }

            @Override
            public void MRTCPullerPullFailed(MRTCException e) {
                pullerHashMap.remove(role);
                roomEvents.playFailed(role, e);
            }
        });
    }

    public void stopClient(String role) {
        MRTCPuller puller = pullerHashMap.get(role);
        if (puller != null) {
            puller.stopPull();
            pullerHashMap.remove(role);
        }
    }

    /**
     * Has no effect before the join has started a pusher.
     */
    public void enableLocalAudio(boolean enabled) {
        if (pusher != null) {
            if (enabled) {
                pusher.unmute();
            } else {
                pusher.mute();
            }
        }
    }

    public void enableLocalVideo(boolean enabled) {
        if (pusher != null) {
            if (enabled) {
                pusher.resume();
            } else {
                pusher.pause();
            }
        }
    }

    /**
     * Applies to every puller in the map, including ones still starting, and stores the flag for
     * future pulls.
     */
    public void enableRemoteAudio(boolean enabled) {
        remoteAudioEnable = enabled;
        for (MRTCPuller puller : pullerHashMap.values()) {
            if (enabled) {
                puller.unmute();
            } else {
                puller.mute();
            }
        }
    }

    public void switchCamera() {
        if (pusher != null) {
            pusher.switchCamera();
        }
    }

    /**
     * When no pusher exists, statsEvents is never called.
     */
    public void getStats(MRTCInteractiveStatsEvents statsEvents) {
        if (pusher != null) {
            pusher.getStats((statsMap) -> statsEvents.onStats(statsMap));
        }
    }

    /**
     * Replaces any earlier pusher. The preview is shown only when a renderer was provided, and the
     * push goes to the mrtcAddr from the join reply.
     */
    private void startPush(Context appContext, SurfaceViewRenderer renderer, MRTCSetting setting) {
        if (pusher != null) {
            pusher.destory();
        }
        pusher = new MRTCPusher(appContext, setting, new MRTCPusher.MRTCPushExceptionEvents() {
            @Override
            public void onMRTCPushException(MRTCException e) {
                // Errors with code 2014 are dropped only once the client is closed; all others go
                // to onError.
                if ((state == MRTCInteractiveClientState.kMRTCInteractiveClientClosed) && (e.code == 2014)) {
                    return;
                }
                roomEvents.onError(e);

            }
        });
        if (renderer != null) {
            pusher.startPreview(renderer);
        }
        pusher.startPush(mrtcAddr, new MRTCPusher.MRTCPushEvents() {
            @Override
            public void MRTCPusherDidStartPush() {
                // Do nothing
            }

            @Override
            public void MRTCPusherDisconnected() {
                // Do nothing
            }

            // A failed push counts as a failed join, and the whole client is torn down.
            @Override
            public void MRTCPusherPushFailed(MRTCException e) {
                roomEvents.joinFailed(e);
                leave();
            }
        });

    }

    /**
     * "main" gives 0 and any other role is parsed as an integer, so "3" gives 3. A role such as
     * "guest" reports error 3021 and returns -1.
     */
    private int convertRoleToIndex(String role) {
        int index = -1;
        if (role.equals("main")) {
            index = 0;
        } else {
            try {
                index = Integer.valueOf(role);
            } catch (Exception e) {
                roomEvents.onError(new MRTCException(MRTCException.MRTCExceptionType.kMRTCConfigException, String.format("Play client failed:wrong role:%s", role), 3021));
            }
        }
        return index;
    }

    /**
     * Inverse of convertRoleToIndex for list entries: 0 gives "main" and 2 gives "2".
     */
    private String convertIndexToRole(int index) {
        if (index == 0) {
            return "main";
        } else {
            return String.valueOf(index);
        }
    }

    private void joinRoom(final String channel, final String role, String password) {
        socket.join(channel, role, password, new MRTCInteractiveSocket.MRTCInteractiveSocketJoinEvents() {
            @Override
            public void joinSuccess(String mrtcAddr) {
                MRTCInteractiveClient.this.mrtcAddr = mrtcAddr;
                startPush(appContext, renderer, setting);
                startPollingStreamInfos();
            }

            @Override
            public void joinFailed(MRTCException exception) {
                // A rejected join goes to Failed without calling leave(), so the socket stays
                // open.
                state = MRTCInteractiveClientState.kMRTCInteractiveClientFailed;
                roomEvents.joinFailed(exception);
                roomEvents.stateChanged(state);
            }
        });
    }

    /**
     * new Handler() binds to the looper of the calling thread, which is the thread delivering the
     * join reply. The first request is sent after 3000 ms, and each run schedules the next one
     * 3000 ms later.
     */
    private void startPollingStreamInfos() {
        streamInfosHandler = new Handler();
        streamInfosRunnable = new Runnable() {
            @Override
            public void run() {
                getStreams();
                streamInfosHandler.postDelayed(this, 3000);
            }
        };
        streamInfosHandler.postDelayed(streamInfosRunnable, 3000);
    }

    /**
     * Removes only the pending run; a reply to a request already sent can still arrive.
     */
    private void stopPolling() {
        if (streamInfosHandler != null) {
            streamInfosHandler.removeCallbacks(streamInfosRunnable);
        }
    }

    private void getStreams() {
        socket.getStreams(channel, new MRTCInteractiveSocket.MRTCInteractiveSocketGetStreamsEvents() {
            @Override
            public void onStreams(List<HashMap<String, String>> streamInfos) {
                // First result: every live stream except our own role is reported, so a list where
                // index 0 and index 2 are live, fetched by role "main", gives ["2"].
                if (MRTCInteractiveClient.this.streamInfos == null) {
                    ArrayList<String> livingRoles = new ArrayList<>();
                    for (HashMap<String, String> streamInfo : streamInfos) {
                        boolean living = Boolean.valueOf(streamInfo.get("live"));
                        if (living) {
                            Integer index = Integer.valueOf(streamInfo.get("index"));
                            String role = convertIndexToRole(index);
                            // The role is taken from the entry's "index" field, not from its
                            // position in the list.
                            if (role.equals(MRTCInteractiveClient.this.role)) {
                                continue;
                            }
                            livingRoles.add(role);
                        }
                    }
                    MRTCInteractiveClient.this.streamInfos = streamInfos;
                    state = MRTCInteractiveClientState.kMRTCInteractiveClientConnected;
                    MRTCInteractiveClient.this.roomEvents.stateChanged(state);
                    MRTCInteractiveClient.this.roomEvents.joinSuccess(livingRoles);
                } else {
                    ArrayList<String> addRoles = new ArrayList<>();
                    ArrayList<String> leaveRoles = new ArrayList<>();

                    // Entries are compared by list position. A change from live to not live adds
                    // the role to leaveRoles, and a change from not live to live adds it to
                    // addRoles; an unchanged entry adds nothing.
                    for (int i = 0; i < streamInfos.size(); i++) {

                        HashMap<String, String> lastStreamInfo = MRTCInteractiveClient.this.streamInfos.get(i);
                        HashMap<String, String> currentStreamInfo = streamInfos.get(i);
                        boolean lastLiving = Boolean.valueOf(lastStreamInfo.get("live"));
                        boolean currentLiving = Boolean.valueOf(currentStreamInfo.get("live"));
                        Integer index = Integer.valueOf(currentStreamInfo.get("index"));
                        String role = convertIndexToRole(index);
                        if (role.equals(MRTCInteractiveClient.this.role)) {
                            continue;
                        }

                        if (lastLiving && (lastLiving != currentLiving)) {
                            leaveRoles.add(role);
                        } else if (currentLiving && (lastLiving != currentLiving)) {
                            addRoles.add(role);
                        }
                    }
                    // Stored before the callbacks run, so a playClient call made from onJoinRoles
                    // sees the new list.
                    MRTCInteractiveClient.this.streamInfos = streamInfos;
                    if (addRoles.size() != 0) {
                        MRTCInteractiveClient.this.roomEvents.onJoinRoles(addRoles);
                    }
                    if (leaveRoles.size() != 0) {
                        // Pullers are stopped before onLeaveRoles, so the app is told only after
                        // the pulls have ended.
                        for (String role : leaveRoles) {
                            stopClient(role);
                        }
                        MRTCInteractiveClient.this.roomEvents.onLeaveRoles(leaveRoles);
                    }
                }
            }

            @Override
            public void onError(MRTCException exception) {
                MRTCInteractiveClient.this.roomEvents.onError(exception);
            }
        });
    }

    public interface MRTCInteractiveClientRoomEvents {
        void stateChanged(MRTCInteractiveClientState state);

        void joinSuccess(List<String> livingRoles);

        void joinFailed(MRTCException e);

        void onJoinRoles(List<String> roles);

        void onLeaveRoles(List<String> roles);

        void playSuccess(String role);

        void playFailed(String role, MRTCException e);

        void onError(MRTCException e);

    }

    /**
     * Has no members that are called from within this class.
     */
    interface MRTCInteractiveClientStreamEvents {
        void onStreamInfos(List<String> addedRoles, List<String> removedRoles);

        void onError(MRTCException e);
    }

}
