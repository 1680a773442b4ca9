/* Stand-in for the WebRTC engine (the served Android AAR is native code for devices and cannot load on the JVM). */
package org.webrtc;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds its offer from the tracks added (one video section a track, each with its own ICE
 * credentials), gathers host candidates of this machine's addresses, and keeps the answer and the
 * remote candidates after checking their type. Observers are called on the caller's thread.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public int iceCandidatePoolSize;
        public Integer screencastMinBitrate;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    private final Observer observer;
    private final List<VideoTrack> tracks = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(VideoTrack track, List<String> streamIds) {
        checkAlive();
        tracks.add(track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        checkAlive();
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(random.nextLong())
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < tracks.size(); i++) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(randomToken(4)).append("\r\n")
                    .append("a=ice-pwd:").append(randomToken(24)).append("\r\n")
                    .append("a=mid:").append(i).append("\r\na=sendonly\r\n")
                    .append("a=msid:- ").append(tracks.get(i).id()).append("\r\n")
                    .append("a=rtpmap:96 VP8/90000\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Setting the offer starts gathering: one host candidate per address and video section. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        checkAlive();
        if (description.type != SessionDescription.Type.OFFER) {
            sdpObserver.onSetFailure("local description must be an offer");
            return;
        }
        localDescription = description;
        sdpObserver.onSetSuccess();
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp()) addresses.addAll(Collections.list(network.getInetAddresses()));
            }
        } catch (SocketException ignored) {
        }
        int foundation = 1;
        for (InetAddress address : addresses) {
            for (int i = 0; i < tracks.size(); i++) {
                observer.onIceCandidate(new IceCandidate(String.valueOf(i), i, "candidate:" + foundation++
                        + " 1 udp 2122260223 " + address.getHostAddress() + " " + (50000 + random.nextInt(10000))
                        + " typ host"));
            }
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        checkAlive();
        if (localDescription == null || description.type != SessionDescription.Type.ANSWER
                || !description.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("remote description must be an answer to the local offer");
            return;
        }
        remoteDescription = description;
        sdpObserver.onSetSuccess();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        checkAlive();
        if (remoteDescription == null || !candidate.sdp.startsWith("candidate:")
                || !candidate.sdp.matches(".* typ (host|srflx|prflx|relay)( .*)?")) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }

    private void checkAlive() {
        if (disposed) throw new IllegalStateException("PeerConnection has been disposed");
    }

    private static String randomToken(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }
}
