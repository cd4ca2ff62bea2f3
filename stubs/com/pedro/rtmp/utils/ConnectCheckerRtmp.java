// Stand-in for the streaming library's RTMP connection callbacks (no registry here serves the
// library): the seven callbacks that CaptureService implements.
package com.pedro.rtmp.utils;

public interface ConnectCheckerRtmp {
    void onConnectionStartedRtmp(String rtmpUrl);
    void onConnectionSuccessRtmp();
    void onConnectionFailedRtmp(String reason);
    void onNewBitrateRtmp(long bitrate);
    void onDisconnectRtmp();
    void onAuthErrorRtmp();
    void onAuthSuccessRtmp();
}
