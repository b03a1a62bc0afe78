// Stand-in for org.webrtc.PeerConnection (WebRTC Android SDK): no media and no network traffic. It
// keeps the offer/answer state, writes SDP from its tracks and constraints, reads the peer's SDP,
// reports this machine's host ICE candidates after setLocalDescription and the peer's video streams
// after setRemoteDescription. Results and events are posted to the main looper in call order.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The configuration passed in is ignored, so ICE servers bring none of the server-reflexive or
 * relay candidates the Android WebRTC SDK would gather. Observer has only two callbacks here,
 * while the SDK's observer also reports signaling, ICE connection and gathering state changes.
 */
public class PeerConnection {
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);
    }

    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    /** Kept as given: the SDP written here is always bundled with RTCP multiplexed, UDP host candidates only. */
    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** What one m-section of an SDP text says. */
    private static final class Section {
        String kind;
        String port = "9";
        String payload;
        String rtpmap;
        String mid;
        String direction = "sendrecv";
        String msid;
    }

    private static final String STABLE = "stable";
    private static final String HAVE_LOCAL_OFFER = "have-local-offer";
    private static final String HAVE_REMOTE_OFFER = "have-remote-offer";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String ufrag = token(4);
    private final String pwd = token(24);
    private final String fingerprint = fingerprint();
    private final String cname = token(16);
    private final long ssrc = RANDOM.nextInt() & 0xffffffffL;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;
    private final Map<MediaStreamTrack, String> senders = new LinkedHashMap<>();
    private String state = STABLE;
    private boolean closed;
    private boolean gathered;
    private List<Section> localSections;
    private List<Section> remoteSections;
    private final Set<String> remoteStreams = new HashSet<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
    }

    /** The track is sent under the first stream id; the newest live track is the one offered. */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        // addTrack returns nothing here, while the SDK's addTrack gives back the RtpSender it
        // creates.
        if (track == null || streamIds == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        if (closed || senders.containsKey(track)) throw new IllegalStateException("addTrack failed.");
        senders.put(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            main.post(() -> sdpObserver.onCreateFailure("CreateOffer failed: the peer connection is closed."));
            return;
        }
        MediaStreamTrack track = sendingTrack();
        boolean receiveVideo = wants(constraints, "OfferToReceiveVideo");
        List<Section> sections = new ArrayList<>();
        if (wants(constraints, "OfferToReceiveAudio")) sections.add(section("audio", false, true));
        if (track != null || receiveVideo) sections.add(section("video", track != null, receiveVideo));
        for (int i = 0; i < sections.size(); i++) sections.get(i).mid = String.valueOf(i);
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, write(true, sections));
        main.post(() -> sdpObserver.onCreateSuccess(offer));
    }

    /** Answers each of the peer's m-sections with its first format: sends video if the peer receives. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || !state.equals(HAVE_REMOTE_OFFER)) {
            main.post(() -> sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription."));
            return;
        }
        List<Section> sections = new ArrayList<>();
        for (Section offered : remoteSections) {
            boolean peerSends = offered.direction.equals("sendrecv") || offered.direction.equals("sendonly");
            boolean peerReceives = offered.direction.equals("sendrecv") || offered.direction.equals("recvonly");
            Section s = section(offered.kind, offered.kind.equals("video") && peerReceives && sendingTrack() != null, peerSends);
            s.mid = offered.mid;
            // The peer's first format is echoed without any check, while the SDK answers only with
            // codecs it supports.
            s.payload = offered.payload;
            s.rtpmap = offered.rtpmap;
            if (offered.port.equals("0")) s.port = "0";
            sections.add(s);
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, write(false, sections));
        main.post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<Section> sections = sdp == null ? null : parse(sdp.description);
        String error = check(sdp, sections, true);
        if (error != null) {
            main.post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        localSections = sections;
        state = sdp.type == SessionDescription.Type.OFFER ? HAVE_LOCAL_OFFER : STABLE;
        main.post(sdpObserver::onSetSuccess);
        // Candidates come once per connection, from the first description set. The SDK gathers
        // again on later offers that restart ICE.
        gather();
    }

    /** A video m-section the peer sends on brings its stream (once per stream id) to onAddStream. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<Section> sections = sdp == null ? null : parse(sdp.description);
        String error = check(sdp, sections, false);
        if (error != null) {
            main.post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        remoteSections = sections;
        state = sdp.type == SessionDescription.Type.OFFER ? HAVE_REMOTE_OFFER : STABLE;
        for (Section s : sections) {
            boolean sends = s.direction.equals("sendrecv") || s.direction.equals("sendonly");
            if (!s.kind.equals("video") || s.port.equals("0") || !sends) continue;
            String[] msid = s.msid == null ? new String[] {"-"} : s.msid.split(" ");
            String streamId = msid[0].equals("-") ? "default" : msid[0];
            if (!remoteStreams.add(streamId)) continue;
            MediaStream stream = new MediaStream();
            stream.videoTracks.add(new VideoTrack(msid.length > 1 ? msid[1] : streamId + "v" + s.mid));
            event(() -> observer.onAddStream(stream));
        }
        main.post(sdpObserver::onSetSuccess);
    }

    /** Takes a well-formed candidate for one of the peer's m-sections once its description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // A candidate that is taken is only stored: no connectivity check is run with it, while
        // the SDK pairs it with local candidates and probes the pairs.
        if (closed || remoteSections == null || candidate.sdp == null) return false;
        String[] f = candidate.sdp.replaceFirst("^a=", "").split(" ");
        boolean known = candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteSections.size();
        for (Section s : remoteSections) known |= s.mid.equals(candidate.sdpMid);
        if (!known || f.length < 8 || !f[0].startsWith("candidate:") || !f[6].equals("typ")) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public void close() {
        closed = true;
        state = "closed";
    }

    private String check(SessionDescription sdp, List<Section> sections, boolean local) {
        if (closed) return "The peer connection is closed.";
        if (sections == null) return "Failed to parse SessionDescription.";
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        // An offer may not cross the other side's pending offer; an answer needs it.
        String pending = local ? HAVE_REMOTE_OFFER : HAVE_LOCAL_OFFER;
        if (offer == state.equals(pending)) {
            return "Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + state;
        }
        List<Section> offered = local ? remoteSections : localSections;
        if (!offer && offered.size() != sections.size()) {
            return "The order of m-lines in answer doesn't match order in offer.";
        }
        return null;
    }

    private MediaStreamTrack sendingTrack() {
        MediaStreamTrack newest = null;
        for (MediaStreamTrack t : senders.keySet()) if (!t.isDisposed()) newest = t;
        return newest;
    }

    private Section section(String kind, boolean send, boolean receive) {
        Section s = new Section();
        s.kind = kind;
        // Each m-section names one format only, opus 111 or VP8 96, whatever the codec factories
        // hold, while the SDK lists every codec it supports.
        s.payload = kind.equals("audio") ? "111" : "96";
        s.rtpmap = kind.equals("audio") ? "rtpmap:111 opus/48000/2" : "rtpmap:96 VP8/90000";
        s.direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        if (send) {
            MediaStreamTrack track = sendingTrack();
            s.msid = senders.get(track) + " " + track.id;
        }
        return s;
    }

    private String write(boolean offer, List<Section> sections) {
        List<String> lines = new ArrayList<>();
        lines.add("v=0");
        lines.add("o=- " + sessionId + " " + (++sessionVersion) + " IN IP4 127.0.0.1");
        lines.add("s=-");
        lines.add("t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        StringBuilder streams = new StringBuilder("a=msid-semantic: WMS");
        for (Section s : sections) {
            if (!s.port.equals("0")) bundle.append(' ').append(s.mid);
            if (s.msid != null) streams.append(' ').append(s.msid.split(" ")[0]);
        }
        if (!sections.isEmpty()) lines.add(bundle.toString());
        lines.add(streams.toString());
        for (Section s : sections) {
            lines.add("m=" + s.kind + " " + s.port + " UDP/TLS/RTP/SAVPF " + s.payload);
            lines.add("c=IN IP4 0.0.0.0");
            if (s.port.equals("0")) {
                lines.add("a=mid:" + s.mid);
                continue;
            }
            lines.add("a=rtcp:9 IN IP4 0.0.0.0");
            lines.add("a=ice-ufrag:" + ufrag);
            lines.add("a=ice-pwd:" + pwd);
            lines.add("a=ice-options:trickle");
            lines.add("a=fingerprint:sha-256 " + fingerprint);
            lines.add("a=setup:" + (offer ? "actpass" : "active"));
            lines.add("a=mid:" + s.mid);
            lines.add("a=" + s.direction);
            if (s.msid != null) lines.add("a=msid:" + s.msid);
            lines.add("a=rtcp-mux");
            if (s.rtpmap != null) lines.add("a=" + s.rtpmap);
            if (s.msid != null) lines.add("a=ssrc:" + ssrc + " cname:" + cname);
        }
        return String.join("\r\n", lines) + "\r\n";
    }

    /** The m-sections of an SDP text, or null when it is not one. */
    private static List<Section> parse(String sdp) {
        // Only the v=, o=, s= and m= lines are checked, so a description without ICE credentials
        // or a fingerprint is accepted, which the SDK refuses.
        if (sdp == null) return null;
        String[] lines = sdp.split("\r?\n");
        if (!lines[0].equals("v=0")) return null;
        boolean origin = false;
        boolean name = false;
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : lines) {
            if (line.length() < 2 || line.charAt(1) != '=') return null;
            String value = line.substring(2);
            if (line.startsWith("o=")) {
                origin = value.split(" ").length == 6;
            } else if (line.startsWith("s=")) {
                name = true;
            } else if (line.startsWith("m=")) {
                String[] f = value.split(" ");
                if (f.length < 4 || !f[1].matches("\\d+")) return null;
                current = new Section();
                current.kind = f[0];
                current.port = f[1];
                current.payload = f[3];
                current.mid = String.valueOf(sections.size());
                sections.add(current);
            } else if (current != null && line.startsWith("a=")) {
                if (value.startsWith("mid:")) current.mid = value.substring(4);
                else if (value.startsWith("msid:")) current.msid = value.substring(5);
                else if (value.startsWith("rtpmap:" + current.payload + " ")) current.rtpmap = value;
                else if (value.matches("sendrecv|sendonly|recvonly|inactive")) current.direction = value;
            }
        }
        return origin && name ? sections : null;
    }

    /** Host candidates on the first (bundled) m-section, one per IPv4 address of this machine. */
    private void gather() {
        if (gathered || localSections.isEmpty()) return;
        gathered = true;
        String mid = localSections.get(0).mid;
        List<InetAddress> addresses = hostAddresses();
        for (int i = 0; i < addresses.size(); i++) {
            String ip = addresses.get(i).getHostAddress();
            int priority = (126 << 24) | ((65535 - i) << 8) | 255;
            // The port is random and no socket is opened on it.
            String line = "candidate:" + Integer.toUnsignedString(("host udp " + ip).hashCode()) + " 1 udp " + priority
                    + " " + ip + " " + (49152 + RANDOM.nextInt(16384)) + " typ host generation 0 ufrag " + ufrag
                    + " network-id " + (i + 1);
            IceCandidate candidate = new IceCandidate(mid, 0, line);
            event(() -> observer.onIceCandidate(candidate));
        }
    }

    private static List<InetAddress> hostAddresses() {
        List<InetAddress> found = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    // Only IPv4 addresses are used here, while the SDK also gathers IPv6 host
                    // candidates.
                    if (a instanceof Inet4Address && !a.isLinkLocalAddress()) found.add(a);
                }
            }
        } catch (SocketException ignored) {
            // No interfaces to list: only the loopback address below.
        }
        // The SDK leaves loopback addresses out of gathering, but here one is reported when no
        // other address is found.
        if (found.isEmpty()) found.add(InetAddress.getLoopbackAddress());
        return found;
    }

    /** Observer events stop once the connection is closed. */
    private void event(Runnable r) {
        main.post(() -> {
            if (!closed) r.run();
        });
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair p : constraints.mandatory) {
            if (p.getKey().equals(key)) return p.getValue().equals("true");
        }
        return false;
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    /** No DTLS certificate exists here: the fingerprint is 32 random bytes in the SHA-256 form. */
    private static String fingerprint() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) b.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        return b.toString();
    }
}
