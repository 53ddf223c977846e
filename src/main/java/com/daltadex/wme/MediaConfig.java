/*
 * Converts typed Java calls into JSON text exchanged with a MediaConnection, and converts that
 * text back into Java values. The enum types map Java constants to the integer codes stored in
 * that JSON. Each enum builds a static lookup table, and its of() method returns a fallback
 * constant for any code that is not in the table. BaseConfig holds a connection and a media id.
 * Its getters fetch a fresh JSON snapshot through getParameters and return a default when a key is
 * absent or unreadable; its setters build a new object holding only the keys they change and pass
 * it to setParameters. AudioConfig, VideoConfig and ShareConfig supply those two methods and nest
 * the object under "audio", "video" or "screen", while GlobalConfig uses media id -1 with no
 * wrapping key.
 */
package com.daltadex.wme;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression silences Android's advice to use SparseArray in place of the
 * HashMap<Integer, ...> lookup tables that every nested enum declares.
 */
@SuppressLint("UseSparseArrays")
public class MediaConfig {

    /**
     * Two constants mean "unknown" here: WmeCodecType_Unknown carries code 0, while Unknown
     * carries 500. of() returns WmeCodecType_Unknown only for an input of 0, and returns Unknown
     * for any other code missing from the table.
     */
    public enum WmeCodecType {
        WmeCodecType_Unknown(0x00000000),
        WmeCodecType_G711_ULAW(0x00000001),
        WmeCodecType_G711_ALAW(0x00000002),
        WmeCodecType_ILBC(0x00000003),
        WmeCodecType_OPUS(0x00000004),
        WmeCodecType_G722(0x00000005),
        WmeCodecType_CNG(0x00000006),
        WmeCodecType_AVC(0x00000064),
        WmeCodecType_SVC(0x00000065),
        WmeCodecType_HEVC(0x00000066),
        WmeCodecType_VP8(0x00000067),
        Unknown(500);

        private int value;
        /**
         * The table is declared after the constants, so it already exists when the static block
         * below runs; by then every constant has been built with its code.
         */
        private static final Map<Integer, WmeCodecType> intToTypeMap = new HashMap<Integer, WmeCodecType>();
        static
        {
            // values() yields the constants in declaration order. Every code in this enum is
            // distinct, so no put replaces an earlier entry and each code maps back to exactly one
            // constant.
            for (WmeCodecType type : WmeCodecType.values())
            {
                intToTypeMap.put(type.value, type);
            }
        }

        private WmeCodecType(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return this.value;
        }

        /**
         * Looks the code up in the table and never returns null. For example, of(4) yields
         * WmeCodecType_OPUS, of(0x64) yields WmeCodecType_AVC, and of(7) finds no entry and yields
         * Unknown.
         */
        public static WmeCodecType of(int i)
        {
            WmeCodecType type = intToTypeMap.get(i);
            if (null == type)
            {
                type = Unknown;
            }
            return type;
        }
    }
    // enum end

    public enum WmeConnectionPolicy {
        /**
         * The codes are bit flags, and the later constants are ORs of the earlier ones. For
         * example, UDPFallToTCP is 1|2|16 = 19, TlsWithTCP is 2|16 = 18, ProxyOnly is 2|8 = 10 and
         * TlsProxyOnly is 16|32 = 48. None of these sums repeats another constant's code, so the
         * lookup table stays one-to-one.
         */
        UDPOnly(0x00000001),
        TCPOnly(0x00000002),
        WSOnly(0x00000004),
        /**
         * An argument may read value() only from a constant declared above it, because Java builds
         * enum constants in order. Moving TCPOnly below this line would make the reference an
         * illegal forward reference, and the enum would not compile.
         */
        ProxyOnly(TCPOnly.value() | 0x00000008),
        TlsOnly(0x00000010),
        TlsWithTCP(TCPOnly.value() | TlsOnly.value()),
        UDPWithTCP(UDPOnly.value() | TCPOnly.value()),
        UDPFallToTCP(UDPOnly.value() | TCPOnly.value() | TlsOnly.value()),
        UDPFallToWS(UDPOnly.value() | WSOnly.value()),
        TCPFallToWS(TCPOnly.value() | WSOnly.value()),
        TlsProxyOnly(TlsOnly.value() | 0x00000020),
        Unknown(500);

        private int value;
        private static final Map<Integer, WmeConnectionPolicy> intToTypeMap = new HashMap<Integer, WmeConnectionPolicy>();
        static
        {
            for (WmeConnectionPolicy type : WmeConnectionPolicy.values())
            {
                intToTypeMap.put(type.value, type);
            }
        }

        private WmeConnectionPolicy(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return this.value;
        }

        /**
         * Only exact codes match; the input is not split into flags. A combination nobody
         * declared, such as 1|4|16 = 21, returns Unknown rather than a nearby policy.
         */
        public static WmeConnectionPolicy of(int i)
        {
            WmeConnectionPolicy type = intToTypeMap.get(i);
            if (null == type)
            {
                type = Unknown;
            }
            return type;
        }
    }
    // enum end


    public enum WmeSubscribePolicy {
        /**
         * All is 1|2 = 3. This enum has no Unknown constant, so its fallback is NonePolicy.
         */
        NonePolicy(0x00000000),
        ReceiverSelected(0x00000001),
        ActiveSpeaker(0x00000002),
        All(ReceiverSelected.value() | ActiveSpeaker.value());

        private int value;
        private static final Map<Integer, WmeSubscribePolicy> intToTypeMap = new HashMap<Integer, WmeSubscribePolicy>();
        static
        {
            for (WmeSubscribePolicy type : WmeSubscribePolicy.values())
            {
                intToTypeMap.put(type.value, type);
            }
        }

        private WmeSubscribePolicy(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return this.value;
        }

        /**
         * An unmapped code falls back to NonePolicy, so a caller cannot tell a stored 0 from a
         * code this enum does not know.
         */
        public static WmeSubscribePolicy of(int i)
        {
            WmeSubscribePolicy type = intToTypeMap.get(i);
            if (null == type)
            {
                type = NonePolicy;
            }
            return type;
        }
    }
    // enum end

    public enum WmePacketizationMode {
        /**
         * of() maps 0 and 1 to the two modes, and maps any other code to Unknown (500).
         */
        WmePacketizationMode_0(0x00000000),
        WmePacketizationMode_1(0x00000001),
        Unknown(500);

        private int value;
        private static final Map<Integer, WmePacketizationMode> intToTypeMap = new HashMap<Integer, WmePacketizationMode>();
        static
        {
            for (WmePacketizationMode type : WmePacketizationMode.values())
            {
                intToTypeMap.put(type.value, type);
            }
        }

        private WmePacketizationMode(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return this.value;
        }

        /**
         * Exact lookup in the table; for example, of(2) returns Unknown.
         */
        public static WmePacketizationMode of(int i)
        {
            WmePacketizationMode type = intToTypeMap.get(i);
            if (null == type)
            {
                type = Unknown;
            }
            return type;
        }
    }
    // enum end

    public enum WmeNetworkStatus {
        /**
         * In the shown code, only SetNetworkNotificationParam uses these constants, and it sends
         * their integer value().
         */
        WmeNetwork_bad(0x00000000),
        WmeNetwork_video_off(0x00000001),
        WmeNetwork_recovered(0x00000002),
        Unknown(500);

        private int value;
        private static final Map<Integer, WmeNetworkStatus> intToTypeMap = new HashMap<Integer, WmeNetworkStatus>();
        static
        {
            for (WmeNetworkStatus type : WmeNetworkStatus.values())
            {
                intToTypeMap.put(type.value, type);
            }
        }

        private WmeNetworkStatus(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return this.value;
        }

        /**
         * Codes 0 to 2 map to their constants; any other code maps to Unknown.
         */
        public static WmeNetworkStatus of(int i)
        {
            WmeNetworkStatus type = intToTypeMap.get(i);
            if (null == type)
            {
                type = Unknown;
            }
            return type;
        }
    }
    // enum end

    public enum WmeNetworkDirection {
        /**
         * SetNetworkNotificationParam sends these as integers next to a WmeNetworkStatus value.
         */
        DIRECTION_UPLINK(0x00000000),
        DIRECTION_DOWNLINK(0x00000001),
        DIRECTION_BOTHLINK(0x00000002),
        Unknown(500);

        private int value;
        private static final Map<Integer, WmeNetworkDirection> intToTypeMap = new HashMap<Integer, WmeNetworkDirection>();
        static
        {
            for (WmeNetworkDirection type : WmeNetworkDirection.values())
            {
                intToTypeMap.put(type.value, type);
            }
        }

        private WmeNetworkDirection(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return this.value;
        }

        /**
         * Exact table lookup, with Unknown as the fallback.
         */
        public static WmeNetworkDirection of(int i)
        {
            WmeNetworkDirection type = intToTypeMap.get(i);
            if (null == type)
            {
                type = Unknown;
            }
            return type;
        }
    }
    // enum end

    //WmeDynamicFecLevelScheme
    public enum WmeDynamicFecLevelScheme {
        /**
         * SetDynamicFecScheme does not send these integer codes. It switches on the constant and
         * sends its name as a string instead.
         */
        ONLY_LOSS_RATIO(0x00000000),
        LOSS_RATIO_WITH_PRIORITY(0x00000001),
        Unknown(500);

        private int value;
        private static final Map<Integer, WmeDynamicFecLevelScheme> intToTypeMap = new HashMap<Integer, WmeDynamicFecLevelScheme>();
        static
        {
            for (WmeDynamicFecLevelScheme type : WmeDynamicFecLevelScheme.values())
            {
                intToTypeMap.put(type.value, type);
            }
        }

        private WmeDynamicFecLevelScheme(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return this.value;
        }

        /**
         * Exact table lookup, with Unknown as the fallback.
         */
        public static WmeDynamicFecLevelScheme of(int i)
        {
            WmeDynamicFecLevelScheme type = intToTypeMap.get(i);
            if (null == type)
            {
                type = Unknown;
            }
            return type;
        }
    }
    // enum end

    //WmeSecurityFECOrder
    public enum WmeSecurityFECOrder {
        /**
         * As with the FEC scheme, SetSrtpFecOrder sends a name string for each constant, not the
         * integer code.
         */
        WmeSecurityFECOrder_SRTP_FEC(0x00000000),
        WmeSecurityFECOrder_FEC_SRTP(0x00000001),
        Unknown(500);

        private int value;
        private static final Map<Integer, WmeSecurityFECOrder> intToTypeMap = new HashMap<Integer, WmeSecurityFECOrder>();
        static
        {
            for (WmeSecurityFECOrder type : WmeSecurityFECOrder.values())
            {
                intToTypeMap.put(type.value, type);
            }
        }

        private WmeSecurityFECOrder(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return this.value;
        }

        /**
         * Exact table lookup, with Unknown as the fallback.
         */
        public static WmeSecurityFECOrder of(int i)
        {
            WmeSecurityFECOrder type = intToTypeMap.get(i);
            if (null == type)
            {
                type = Unknown;
            }
            return type;
        }
    }
    // enum end

    public enum WmeHWAccelerationConfig {
        /**
         * EnableHWAcceleration compares against these constants to choose which JSON key it
         * writes. The integer codes are not sent.
         */
        WmeHWAcceleration_Encoder(0x00000000),
        WmeHWAcceleration_Decoder(0x00000001),
        Unknown(500);

        private int value;
        private static final Map<Integer, WmeHWAccelerationConfig> intToTypeMap = new HashMap<Integer, WmeHWAccelerationConfig>();
        static
        {
            for (WmeHWAccelerationConfig type : WmeHWAccelerationConfig.values())
            {
                intToTypeMap.put(type.value, type);
            }
        }

        private WmeHWAccelerationConfig(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return this.value;
        }

        /**
         * Exact table lookup, with Unknown as the fallback.
         */
        public static WmeHWAccelerationConfig of(int i)
        {
            WmeHWAccelerationConfig type = intToTypeMap.get(i);
            if (null == type)
            {
                type = Unknown;
            }
            return type;
        }
    }
    // enum end


    public static class WmeVideoCodecCapability {
        /**
         * Holds one codec's capability entry. GetDecodeParams and GetEncodeParams fill it from the
         * "uProfileLevelID" (hex text), "max-mbps", "max-fs", "max-fps" and "max-br" keys, and any
         * field whose key is absent stays 0. The setters write the same keys back.
         */
        public long uProfileLevelID;
        public long max_mbps;
        public long max_fs;
        public long max_fps;   // Maximum frame rate
        public long max_br;
    }

    /**
     * WmePerformanceDumpAll is 1|2 = 3. The fallback for unmapped codes is WmePerformanceDumpNone,
     * not an Unknown constant.
     */
    public enum WmePerformanceDumpType {
        WmePerformanceDumpNone(0x00000000),
        WmePerformanceDumpCpuBattery(0x00000001),
        WmePerformanceDumpMem(0x00000002),
        WmePerformanceDumpAll(WmePerformanceDumpCpuBattery.value() | WmePerformanceDumpMem.value());

        private int value;
        private static final Map<Integer, WmePerformanceDumpType> intToTypeMap = new HashMap<Integer, WmePerformanceDumpType>();
        static
        {
            for (WmePerformanceDumpType type : WmePerformanceDumpType.values())
            {
                intToTypeMap.put(type.value, type);
            }
        }

        private WmePerformanceDumpType(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return this.value;
        }

        /**
         * Exact table lookup. A code such as 4 returns WmePerformanceDumpNone.
         */
        public static WmePerformanceDumpType of(int i)
        {
            WmePerformanceDumpType type = intToTypeMap.get(i);
            if (null == type)
            {
                type = WmePerformanceDumpNone;
            }
            return type;
        }
    }

    /**
     * Matches the string exactly and with case, so "memory" falls through to
     * WmePerformanceDumpNone. A null argument throws NullPointerException from the first equals
     * call.
     */
    public static WmePerformanceDumpType ConvPerformanceDumpType(String sType)
    {
        WmePerformanceDumpType ret = WmePerformanceDumpType.WmePerformanceDumpNone;
        if (sType.equals("Cpu&Battery"))
            ret = WmePerformanceDumpType.WmePerformanceDumpCpuBattery;
        else if (sType.equals("Memory"))
            ret = WmePerformanceDumpType.WmePerformanceDumpMem;
        else if (sType.equals("All"))
            ret = WmePerformanceDumpType.WmePerformanceDumpAll;
        return ret;
    }

    /**
     * This is the reverse of ConvPerformanceDumpType. WmePerformanceDumpNone becomes "Unknown",
     * which ConvPerformanceDumpType turns back into None, so each constant survives a round trip.
     * Switching on a null argument throws NullPointerException.
     */
    public static String ConvPerformanceDumpTypeToString(WmePerformanceDumpType type)
    {
        String ret = "Unknown";
        switch (type)
        {
            case WmePerformanceDumpCpuBattery:
                ret = "Cpu&Battery";
                break;
            case WmePerformanceDumpMem:
                ret = "Memory";
                break;
            case WmePerformanceDumpAll:
                ret = "All";
                break;
            case WmePerformanceDumpNone:
            default:
                break;
        }
        return ret;
    }


    /**
     * Shared base for the per-media configs. Every getter fetches a new snapshot, so it sees the
     * state at the moment it is called; nothing is cached in this object.
     */
    public static class BaseConfig
    {
        /**
         * Receives all reads and writes. A subclass's override reaches it only through
         * setParameters and getParameters.
         */
        protected MediaConnection m_pMediaConnection;
        /**
         * The media id this config addresses. Every getter and setter in the hierarchy passes it
         * as the mid.
         */
        protected long m_mid;

        public BaseConfig(MediaConnection mediaConnection, long mid)
        {
            m_pMediaConnection = mediaConnection;
            m_mid = mid;
        }
        /**
         * The base version ignores its input and returns 0. On a plain BaseConfig or
         * BaseVideoConfig, setters therefore send nothing, and only a subclass override reaches
         * the connection.
         */
        protected long setParameters(long mid, JSONObject mParams)
        {
            return 0;
        }
        /**
         * The base version returns null, so every getter on a plain BaseConfig falls through to
         * its default value.
         */
        protected JSONObject getParameters(long mid)
        {
            return null;
        }

        /**
         * Returns 0 when the snapshot is null, when the key is missing, or when getLong throws, so
         * a stored 0 looks the same as "not set".
         */
        public long GetMaxBandwidth()
        {
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("uMaxBandwidth"))
                {
                    return obj.getLong("uMaxBandwidth");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Follows the same pattern as GetMaxBandwidth: a long value, or 0 in every failure case.
         */
        public long GetMaxAvailableSources()
        {
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("maxAvailableSources"))
                {
                    return obj.getLong("maxAvailableSources");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Reads an integer and maps it through WmeSubscribePolicy.of. A stored 3 gives All, and an
         * absent key gives NonePolicy.
         */
        public WmeSubscribePolicy GetSubscribePolicy()
        {
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("subscribePolicy"))
                {
                    int subscribePolicyValue = obj.getInt("subscribePolicy");
                    return WmeSubscribePolicy.of(subscribePolicyValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return WmeSubscribePolicy.NonePolicy;
        }

        /**
         * Sends only {"uMaxBandwidth": maxBw}; the subclass adds the media root. Returns whatever
         * setParameters returns.
         */
        public long SetMaxBandwidth(long maxBw)
        {
            Log.v("MediaSession", "BaseConfig::SetMaxBandwidth, maxBw=" + maxBw);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("uMaxBandwidth", maxBw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * This key is spelled "uInitBandWidth", with a capital W, unlike "uMaxBandwidth". The
         * getter and the setter must keep the same spelling.
         */
        public long GetInitBandwidth()
        {
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("uInitBandWidth"))
                {
                    return obj.getLong("uInitBandWidth");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Writes the same "uInitBandWidth" key that GetInitBandwidth reads.
         */
        public long SetInitBandwidth(long initBw)
        {
            Log.v("MediaSession", "BaseConfig::SetInitBandwidth, initBw=" + initBw);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("uInitBandWidth", initBw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * An absent key gives WmeCodecType.Unknown. A name that ConvCodecType does not recognise
         * gives WmeCodecType_Unknown, so the two cases return different constants.
         */
        public WmeCodecType GetPreferedCodec()
        {
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("preferedCodec"))
                {
                    String preferedCodecStr = obj.getString("preferedCodec");
                    return ConvCodecType(preferedCodecStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return WmeCodecType.Unknown;
        }

        /**
         * The codec goes out as a name such as "opus". Types without a name in
         * ConvCodecTypeToString, such as HEVC, VP8, CNG or ILBC, go out as "Unknown".
         */
        public long SetPreferedCodec(WmeCodecType preferred)
        {
            Log.v("MediaSession", "BaseConfig::SetPreferedCodec, preferred=" + preferred);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("preferedCodec", ConvCodecTypeToString(preferred));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Uses the same string-to-type path as GetPreferedCodec, with the same two unknown
         * results.
         */
        public WmeCodecType GetSelectedCodec()
        {
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("selectedCodec"))
                {
                    String selectedCodecStr = obj.getString("selectedCodec");
                    return ConvCodecType(selectedCodecStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return WmeCodecType.Unknown;
        }

        /**
         * Sends the codec name under "selectedCodec", built the same way as in SetPreferedCodec.
         */
        public long SetSelectedCodec(WmeCodecType selected)
        {
            Log.v("MediaSession", "BaseConfig::SetSelectedCodec, selected=" + selected);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("selectedCodec", ConvCodecTypeToString(selected));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Both keys travel in one object, so the address and the port reach the connection in a
         * single setParameters call.
         */
        public long OverrideMediaIPAddress(String ipAddr, long port)
        {
            Log.v("MediaSession", "BaseConfig::OverrideMediaIPAddress, ipAddr=" + ipAddr + ", port=" + port);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("overrideMediaIPAddress", ipAddr);
                mParams.put("overrideMediaPort", port);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }
        
		/**
		 * Nests the path one level down, as {"fileRender": {"path": path}}, before the subclass
		 * adds its media root.
		 */
		public long EnableFileRender(String path)
		{
		    Log.v("MediaSession", "BaseConfig::EnableFileRender, path=" + path);
		    JSONObject mParams = new JSONObject();
		    JSONObject capture = new JSONObject();
		    try {
		        capture.put("path", path);
		        mParams.put("fileRender", capture);
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    return setParameters(m_mid, mParams);
		}

        /**
         * Nests the values as {"fileCapture": {"path": ..., "isLoop": ...}}.
         */
        public long EnableFileCapture(String path, boolean isLoop)
        {
            Log.v("MediaSession", "BaseConfig::EnableFileCapture, isLoop=" + isLoop + ", path" + path);
            JSONObject mParams = new JSONObject();
            JSONObject capture = new JSONObject();
            try {
                capture.put("path", path);
                capture.put("isLoop", isLoop);
                mParams.put("fileCapture", capture);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * The result of setParameters is discarded, so a caller cannot see failure. No check is
         * made here that minPort is at most maxPort.
         */
        public void SetIceLocalPortRange(int minPort, int maxPort)
        {
            Log.v("MediaSession", "BaseConfig::SetIceLocalPortRange, min=" + minPort + ", max=" + maxPort);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("localPortMin", minPort);
                mParams.put("localPortMax", maxPort);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setParameters(m_mid, mParams);
        }

        /**
         * Sends the integer code. For example, UDPFallToTCP goes out as 19.
         */
        public long SetIcePolicy(WmeConnectionPolicy policy)
        {
            Log.v("MediaSession", "BaseConfig::SetIcePolicy, policy=" + policy);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("icePolicy", policy.value());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * A stored 19 maps back to UDPFallToTCP. An absent key, or a code that is not declared,
         * gives Unknown.
         */
        public WmeConnectionPolicy GetIcePolicy()
        {
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("icePolicy"))
                {
                    int icePolicyValue = obj.getInt("icePolicy");
                    return WmeConnectionPolicy.of(icePolicyValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return WmeConnectionPolicy.Unknown;
        }

        /**
         * Nests the flag as {"rtxParams": {"bEnableRtx": value}}.
         */
        public long EnableRtx(boolean value)
        {
            Log.v("MediaSession", "BaseConfig::EnableRtx, value=" + value);
            JSONObject rtxParams = new JSONObject();
            JSONObject mParams = new JSONObject();
            try {
                rtxParams.put("bEnableRtx", value);
                mParams.put("rtxParams", rtxParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Each FEC setter in this class sends its own "fecParams" object carrying just the key it
         * sets.
         */
        public long EnableFec(boolean value)
        {
            Log.v("MediaSession", "BaseConfig::EnableFec, value=" + value);
            JSONObject fecParams = new JSONObject();
            JSONObject mParams = new JSONObject();
            try {
                fecParams.put("bEnableFec", value);
                mParams.put("fecParams", fecParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * getJSONObject throws JSONException when "fecParams" is missing or not an object. The
         * catch block turns that into false, the same result as a stored false.
         */
        public boolean IsFecEnabled()
        {
            Log.v("MediaSession", "BaseConfig::IsFecEnabled");
            try {
                JSONObject params = this.getParameters(m_mid);
                if (params == null)
                    return false;
                // An object without "bEnableFec" skips the if below and ends at the final false.
                JSONObject obj = params.getJSONObject("fecParams");
                if (obj.has("bEnableFec"))
                {
                    return obj.getBoolean("bEnableFec");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * A top-level boolean under the media root, unlike the nested FEC keys.
         */
        public long EnableRecordLossData(boolean value)
        {
            Log.v("MediaSession", "BaseConfig::EnableRecordLossData, value=" + value);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("recordLossData", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Returns false for a null snapshot, an absent key, or a non-boolean value.
         */
        public boolean IsRecordLossDataEnabled()
        {
            Log.v("MediaSession", "BaseConfig::IsRecordLossDataEnabled");
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("recordLossData"))
                {
                    return obj.getBoolean("recordLossData");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }


        /**
         * Nests the value as {"fecParams": {"uMaxFecOverhead": ...}}. The return code of
         * setParameters is dropped.
         */
        public void SetMaxFecOverhead(int fecOverhead)
        {
            Log.v("MediaSession", "BaseConfig::SetMaxFecOverhead, fecOverhead=" + fecOverhead);
            JSONObject fecParams = new JSONObject();
            JSONObject mParams = new JSONObject();
            try {
                fecParams.put("uMaxFecOverhead", fecOverhead);
                mParams.put("fecParams", fecParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setParameters(m_mid, mParams);
        }

        /**
         * Nests the flag as {"fecParams": {"bFecProbing": ...}}. The return code is not passed on.
         */
        public void SetFecProbing(boolean fecProbing)
        {
            Log.v("MediaSession", "BaseConfig::SetFecProbing, fecProbing=" + fecProbing);
            JSONObject fecParams = new JSONObject();
            JSONObject mParams = new JSONObject();
            try {
                fecParams.put("bFecProbing", fecProbing);
                mParams.put("fecParams", fecParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setParameters(m_mid, mParams);
        }

        /**
         * Maps the constant to its name. Unknown goes out as the literal "Unknown", and a null
         * argument throws NullPointerException at the switch.
         */
        public void SetDynamicFecScheme(WmeDynamicFecLevelScheme targetScheme) {
            Log.v("MediaSession", "BaseConfig::SetDynamicFecScheme, targetScheme=" + targetScheme);
            JSONObject fecParams = new JSONObject();
            JSONObject mParams = new JSONObject();
            try {
                String strTargetScheme = "Unknown";
                switch (targetScheme)
                {
                    case ONLY_LOSS_RATIO:
                        strTargetScheme = "ONLY_LOSS_RATIO";
                        break;
                    case LOSS_RATIO_WITH_PRIORITY:
                        strTargetScheme = "LOSS_RATIO_WITH_PRIORITY";
                        break;
                    default:
                        break;
                }
                fecParams.put("dynamicFecScheme", strTargetScheme);
                mParams.put("fecParams", fecParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setParameters(m_mid, mParams);
        }

        /**
         * Nests three levels deep, as {"fecParams": {"fecFmtInfo": {"srtpFecOrder": ...}}}.
         * Unknown leaves the initial literal in place.
         */
        public void SetSrtpFecOrder(WmeSecurityFECOrder targetOrder) {
            Log.v("MediaSession", "BaseConfig::SetSrtpFecOrder, targetOrder=" + targetOrder);
            JSONObject fecFmtInfo = new JSONObject();
            JSONObject fecParams = new JSONObject();
            JSONObject mParams = new JSONObject();
            try {
                String strTargetOrder = "Unkown";
                switch (targetOrder)
                {
                    case WmeSecurityFECOrder_SRTP_FEC:
                        strTargetOrder = "ORDER_SRTP_FEC";
                        break;
                    case WmeSecurityFECOrder_FEC_SRTP:
                        strTargetOrder = "ORDER_FEC_SRTP";
                        break;
                    default:
                        break;
                }
                fecFmtInfo.put("srtpFecOrder", strTargetOrder);
                fecParams.put("fecFmtInfo", fecFmtInfo);
                mParams.put("fecParams", fecParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setParameters(m_mid, mParams);
        }

        /**
         * Compares with equals, so matches are exact and case-sensitive; "h264" or "OPUS" fall
         * through. An unmatched name gives WmeCodecType_Unknown (code 0), and a null argument
         * throws NullPointerException.
         */
        protected WmeCodecType ConvCodecType(String type)
        {
            WmeCodecType ret = WmeCodecType.WmeCodecType_Unknown;
            if(type.equals("opus"))
            {
                ret = WmeCodecType.WmeCodecType_OPUS;
            }
            else if(type.equals("PCMU"))
            {
                ret = WmeCodecType.WmeCodecType_G711_ULAW;
            }
            else if(type.equals("PCMA"))
            {
                ret = WmeCodecType.WmeCodecType_G711_ALAW;
            }
            else if(type.equals("G722"))
            {
                ret = WmeCodecType.WmeCodecType_G722;
            }
            else if(type.equals("H264-SVC"))
            {
                ret = WmeCodecType.WmeCodecType_SVC;
            }
            else if(type.equals("H264"))
            {
                ret = WmeCodecType.WmeCodecType_AVC;
            }
            return ret;
        }

        /**
         * This is the inverse of ConvCodecType for the same six codecs, so "PCMA" and
         * WmeCodecType_G711_ALAW round-trip. Any other constant becomes "Unknown", which
         * ConvCodecType reads back as WmeCodecType_Unknown.
         */
        protected String ConvCodecTypeToString(WmeCodecType type)
        {
            String ret = "Unknown";
            switch (type)
            {
                case WmeCodecType_OPUS:
                    ret = "opus";
                    break;
                case WmeCodecType_G711_ULAW:
                    ret = "PCMU";
                    break;
                case WmeCodecType_G711_ALAW:
                    ret = "PCMA";
                    break;
                case WmeCodecType_G722:
                    ret = "G722";
                    break;
                case WmeCodecType_SVC:
                    ret = "H264-SVC";
                    break;
                case WmeCodecType_AVC:
                    ret = "H264";
                    break;
                default:
                    break;
            }
            return ret;
        }
    }
    // class BaseConfig end


    public static class AudioConfig extends BaseConfig
    {
        /**
         * This is a static field, shared by all AudioConfig instances.
         */
        public static String m_mediaType = "audio";
        public AudioConfig(MediaConnection mediaConnection, long mid)
        {
            super(mediaConnection, mid);
        }

        /**
         * Wraps the fragment under "audio". For example, EnableAGC(true) sends
         * {"audio":{"enableAGC":true}} as text for this mid.
         */
        @Override
        protected long setParameters(long mid, JSONObject mParams)
        {
            JSONObject root = new JSONObject();
            try {
                root.put("audio", mParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return m_pMediaConnection.setParameters(mid, root.toString());
        }

        /**
         * Parses the whole snapshot and returns only the "audio" sub-object. It returns null when
         * that key is absent or the text does not parse.
         */
        @Override
        protected JSONObject getParameters(long mid)
        {
            // Reads with the field m_mid, not the mid argument. Every caller in this class passes
            // m_mid, so the two agree.
            String root = m_pMediaConnection.getParameters(m_mid);
            try {
                JSONObject obj = new JSONObject(root);
                if (!obj.has("audio"))
                    return null;
                return obj.getJSONObject("audio");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Returns false both for a stored false and for an absent key, so the two cannot be told
         * apart.
         */
        public boolean IsAGCEnabled()
        {
            boolean enableAGC =  false;
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("enableAGC"))
                {
                    enableAGC = obj.getBoolean("enableAGC");
                    return enableAGC;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends one top-level key under "audio". Returns the connection's result code.
         */
        public long EnableAGC(boolean value)
        {
            Log.v("MediaSession", "AudioConfig::EnableAGC, value=" + value);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableAGC", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Uses the same pattern as IsAGCEnabled, reading "enableEC" with false as the default.
         */
        public boolean IsECEnabled()
        {
            boolean enableEC =  false;
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("enableEC"))
                {
                    enableEC = obj.getBoolean("enableEC");
                    return enableEC;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends {"enableEC": value} wrapped under "audio".
         */
        public long EnableEC(boolean value)
        {
            Log.v("MediaSession", "AudioConfig::EnableEC, value=" + value);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableEC", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Reads "enableVAD", defaulting to false when the snapshot or the key is missing.
         */
        public boolean IsVADEnabled()
        {
            boolean enableVAD =  false;
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("enableVAD"))
                {
                    enableVAD = obj.getBoolean("enableVAD");
                    return enableVAD;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends {"enableVAD": value} wrapped under "audio".
         */
        public long EnableVAD(boolean value)
        {
            Log.v("MediaSession", "AudioConfig::EnableVAD, value=" + value);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableVAD", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Reads "enableNS", defaulting to false when it is absent or unreadable.
         */
        public boolean IsNSEnabled()
        {
            boolean enableNS =  false;
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("enableNS"))
                {
                    enableNS = obj.getBoolean("enableNS");
                    return enableNS;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends {"enableNS": value} wrapped under "audio".
         */
        public long EnableNS(boolean value)
        {
            Log.v("MediaSession", "AudioConfig::EnableNS, value=" + value);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableNS", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Reads "enableBNR", defaulting to false.
         */
        public boolean IsBNREnabled()
        {
            boolean enableBNR =  false;
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("enableBNR"))
                {
                    enableBNR = obj.getBoolean("enableBNR");
                    return enableBNR;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends {"enableBNR": value} wrapped under "audio".
         */
        public long EnableBNR(boolean value)
        {
            Log.v("MediaSession", "AudioConfig::EnableBNR, value=" + value);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableBNR", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }


        /**
         * Sends the integer as given. No range check is made here.
         */
        public long SetBNRProfileMode(int value)
        {
            Log.v("MediaSession", "AudioConfig::SetBNRProfileMode, value=" + value);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("BNRProfileMode", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Returns -1 rather than 0 when the key is missing or unreadable, so callers can tell
         * "unset" apart from mode 0.
         */
        public int GetBNRProfileMode()
        {
            int BNRProfileMode =  -1;
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("BNRProfileMode"))
                {
                    BNRProfileMode = obj.getInt("BNRProfileMode");
                    return BNRProfileMode;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1;
        }


        /**
         * Reads "enableASNO", defaulting to false.
         */
        public boolean IsASNOEnabled()
        {
            boolean enableASNO =  false;
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("enableASNO"))
                {
                    enableASNO = obj.getBoolean("enableASNO");
                    return enableASNO;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends {"enableASNO": value} wrapped under "audio".
         */
        public long EnableASNO(boolean value)
        {
            Log.v("MediaSession", "AudioConfig::EnableASNO, value=" + value);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableASNO", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * The key is the singular "enableKeyDumpFile", and it carries the long time value, not a
         * boolean.
         */
        public long EnableKeyDumpFiles(long time)
        {
            Log.v("MediaSession", "AudioConfig::EnableKeyDumpFiles, time=" + time);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableKeyDumpFile", time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Writes "uMaxStreamsCount" under "audio". BaseVideoConfig.SetInitSubscribeCount uses the
         * same key name under its own media root.
         */
        public long EnableClientMix(long maxStreams)
        {
            Log.v("MediaSession", "AudioConfig::EnableClientMix, maxStreams=" + maxStreams);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("uMaxStreamsCount", maxStreams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * The setter and GetECType share the key "setAecType".
         */
        public long SetECType(long aectype)
        {
            Log.v("MediaSession", "AudioConfig::SetECType, aectype=" + aectype);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("setAecType", aectype);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * It is 0 when the key is absent.
         */
        public long GetECType( )
        {
            long ecType = 0;
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("setAecType"))
                {
                    // getInt narrows the stored number to int, and the assignment then widens it
                    // back to long.
                    ecType = obj.getInt("setAecType");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ecType;
        }

        /**
         * This setter writes no log line, unlike most setters here.
         */
        public long SetPlaybackStreamMode(long playbackStreamMode)
        {
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("setPlaybackStreamMode", playbackStreamMode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * It is 0 when the key is absent.
         */
        public long GetPlaybackStreamMode( )
        {
            long playbackStreamMode = 0;
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("setPlaybackStreamMode"))
                {
                    // The value is read with getInt and then widened to long.
                    playbackStreamMode = obj.getInt("setPlaybackStreamMode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return playbackStreamMode;
        }
        
        /**
         * Like GetBNRProfileMode, this returns -1 when the key is absent or unreadable.
         */
        public int GetAudioMode( )
        {
            int audioMode = -1;
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("AudioMode"))
                {
                    audioMode = obj.getInt("AudioMode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return audioMode;
        }

        /**
         * Writes the same "AudioMode" key that GetAudioMode reads.
         */
        public long SetAudioMode(int audio_mode)
        {
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("AudioMode", audio_mode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }
    }
    // class AudioConfig end

    public static class BaseVideoConfig extends BaseConfig
    {
        /**
         * Adds keys shared by camera video and screen share. BaseVideoConfig does not override
         * setParameters, so its setters reach the connection only through VideoConfig ("video") or
         * ShareConfig ("screen").
         */
        public BaseVideoConfig(MediaConnection mediaConnection, long mid)
        {
            super(mediaConnection, mid);
        }

        /**
         * Scans the "decodeCodec" array for the first entry whose "codec" name converts to vcodec,
         * and returns a new capability built from it. Returns null when the array is absent, when
         * nothing matches, or when any read throws.
         */
        public WmeVideoCodecCapability GetDecodeParams(WmeCodecType vcodec)
        {
            try {
                JSONObject params = this.getParameters(m_mid);
                if (params != null && params.has("decodeCodec"))
                {
                    JSONArray paramsArray = params.getJSONArray("decodeCodec");
                    int i = 0;
                    int length = paramsArray.length();
                    for(i = 0; i < length; i++)
                    {
                        JSONObject obj = paramsArray.getJSONObject(i);
                        if (obj.has("codec"))
                        {
                            String curCodecStr = obj.getString("codec");
                            // Names that ConvCodecType does not know convert to
                            // WmeCodecType_Unknown. A request for WmeCodecType_Unknown therefore
                            // matches the first such entry.
                            WmeCodecType type = this.ConvCodecType(curCodecStr);
                            if (type == vcodec)
                            {
                                WmeVideoCodecCapability codecParam = new WmeVideoCodecCapability();
                                if (obj.has("uProfileLevelID"))
                                {
                                    String profileLevelIdStr = obj.getString("uProfileLevelID");
                                    // The profile-level id is stored as hex text. For example,
                                    // "1f" parses to 31, the form SetDecodeParams writes.
                                    codecParam.uProfileLevelID = Integer.valueOf(profileLevelIdStr, 16).intValue();
                                }
                                if (obj.has("max-mbps"))
                                {
                                    // getInt reads each limit as an int, which then widens into
                                    // the long field.
                                    codecParam.max_mbps = obj.getInt("max-mbps");
                                }
                                if (obj.has("max-fs"))
                                {
                                    codecParam.max_fs = obj.getInt("max-fs");
                                }
                                if (obj.has("max-fps"))
                                {
                                    codecParam.max_fps = obj.getInt("max-fps");
                                }
                                if (obj.has("max-br"))
                                {
                                    codecParam.max_br = obj.getInt("max-br");
                                }
                                // Returns at the first match, so later entries for the same codec
                                // are never read.
                                return codecParam;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Sends an array with exactly one entry for the given codec. The log line reads codecParam
         * first, so a null codecParam throws NullPointerException before anything is sent.
         */
        public long SetDecodeParams(WmeCodecType vcodec, WmeVideoCodecCapability codecParam)
        {
            Log.v("MediaSession", "BaseVideoConfig::SetDecodeParams, codecType=" + vcodec + ", uProfileLevelID=" + codecParam.uProfileLevelID + ", max_mbps=" + codecParam.max_mbps
                    + ", max_fs=" + codecParam.max_fs + ", max_fps=" + codecParam.max_fps + ", max_br=" + codecParam.max_br);
            JSONObject mParams = new JSONObject();
            JSONArray decodeCodecArray = new JSONArray();
            JSONObject decodeCodec = new JSONObject();
            try {
                decodeCodec.put("codec", ConvCodecTypeToString(vcodec));
                // The cast keeps the low 32 bits, and toHexString writes lower-case digits with no
                // leading zeros. For example, 31 goes out as "1f".
                decodeCodec.put("uProfileLevelID", Integer.toHexString((int)(codecParam.uProfileLevelID)));
                decodeCodec.put("max-mbps", codecParam.max_mbps);
                decodeCodec.put("max-fs", codecParam.max_fs);
                decodeCodec.put("max-fps", codecParam.max_fps);
                decodeCodec.put("max-br", codecParam.max_br);
                decodeCodecArray.put(decodeCodec);
                mParams.put("decodeCodec", decodeCodecArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Mirrors GetDecodeParams over the "encodeCodec" array: it returns the first matching
         * entry, or null.
         */
        public WmeVideoCodecCapability GetEncodeParams(WmeCodecType vcodec)
        {
            try {
                JSONObject params = this.getParameters(m_mid);
                if (params != null && params.has("encodeCodec"))
                {
                    JSONArray paramsArray = params.getJSONArray("encodeCodec");
                    int i = 0;
                    int length = paramsArray.length();
                    for(i = 0; i < length; i++)
                    {
                        JSONObject obj = paramsArray.getJSONObject(i);
                        if (obj.has("codec"))
                        {
                            String curCodecStr = obj.getString("codec");
                            WmeCodecType type = this.ConvCodecType(curCodecStr);
                            if (type == vcodec)
                            {
                                WmeVideoCodecCapability codecParam = new WmeVideoCodecCapability();
                                if (obj.has("uProfileLevelID"))
                                {
                                    String profileLevelIdStr = obj.getString("uProfileLevelID");
                                    // The id is parsed as hex text, the same way as on the decode
                                    // side.
                                    codecParam.uProfileLevelID = Integer.valueOf(profileLevelIdStr, 16).intValue();
                                }
                                if (obj.has("max-mbps"))
                                {
                                    codecParam.max_mbps = obj.getInt("max-mbps");
                                }
                                if (obj.has("max-fs"))
                                {
                                    codecParam.max_fs = obj.getInt("max-fs");
                                }
                                if (obj.has("max-fps"))
                                {
                                    codecParam.max_fps = obj.getInt("max-fps");
                                }
                                if (obj.has("max-br"))
                                {
                                    codecParam.max_br = obj.getInt("max-br");
                                }
                                return codecParam;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Mirrors SetDecodeParams, sending a single-entry "encodeCodec" array.
         */
        public long SetEncodeParams(WmeCodecType vcodec, WmeVideoCodecCapability codecParam)
        {
            Log.v("MediaSession", "BaseVideoConfig::SetEncodeParams, codecType=" + vcodec + ", uProfileLevelID=" + codecParam.uProfileLevelID + ", max_mbps=" + codecParam.max_mbps
                    + ", max_fs=" + codecParam.max_fs + ", max_fps=" + codecParam.max_fps + ", max_br=" + codecParam.max_br);
            JSONObject mParams = new JSONObject();
            JSONArray encodeCodecArray = new JSONArray();
            JSONObject encodeCodec = new JSONObject();
            try {
                encodeCodec.put("codec", ConvCodecTypeToString(vcodec));
                // This uses the same low-32-bit hex form as the decode setter, so GetEncodeParams
                // can read it back.
                encodeCodec.put("uProfileLevelID", Integer.toHexString((int)(codecParam.uProfileLevelID)));
                encodeCodec.put("max-mbps", codecParam.max_mbps);
                encodeCodec.put("max-fs", codecParam.max_fs);
                encodeCodec.put("max-fps", codecParam.max_fps);
                encodeCodec.put("max-br", codecParam.max_br);
                encodeCodecArray.put(encodeCodec);
                mParams.put("encodeCodec", encodeCodecArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Reads the value with getInt, widens it to long, and returns 0 when the key is missing.
         */
        public long GetMaxPacketSize()
        {
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("uMaxPacketSize"))
                {
                    return obj.getInt("uMaxPacketSize");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Writes the key that GetMaxPacketSize reads.
         */
        public long SetMaxPacketSize(long uMaxPacketSize)
        {
            Log.v("MediaSession", "BaseVideoConfig::SetMaxPacketSize, uMaxPacketSize=" + uMaxPacketSize);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("uMaxPacketSize", uMaxPacketSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }
        
        /**
         * Unlike the other setters, a JSONException here returns WmeError.E_FAIL at once and sends
         * nothing.
         */
        public long SetMaxNalSize(int nMaxNalSize)
        {
            Log.v("MediaSession", "BaseVideoConfig::SetMaxNalSize nMaxNalSize=" + nMaxNalSize );
            JSONObject obj = new JSONObject();
            try {
                obj.put("maxNalSize", nMaxNalSize );
            } catch (JSONException e) {
                e.printStackTrace();
                return WmeError.E_FAIL;
            }
            return setParameters(m_mid, obj);
        }

        /**
         * A stored 0 or 1 maps to a mode. An absent key or any other code gives Unknown.
         */
        public WmePacketizationMode GetPacketizationMode()
        {
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("ePacketizationMode"))
                {
                    int ePacketizationMode = obj.getInt("ePacketizationMode");
                    return WmePacketizationMode.of(ePacketizationMode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return WmePacketizationMode.Unknown;
        }

        /**
         * Sends the integer code of the mode, so Unknown goes out as 500.
         */
        public long SetPacketizationMode(WmePacketizationMode ePacketizationMode)
        {
            Log.v("MediaSession", "BaseVideoConfig::SetPacketizationMode, ePacketizationMode=" + ePacketizationMode);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("ePacketizationMode", ePacketizationMode.value());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * The flag is sent under the key "enableDataDump" as a long.
         */
        public long SetDataDumpFlag(long uVideoDataDumpFlag)
        {
            Log.v("MediaSession", "BaseVideoConfig::SetDataDumpFlag, uVideoDataDumpFlag=" + uVideoDataDumpFlag);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableDataDump", uVideoDataDumpFlag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Writes only the key for the chosen side. Unknown matches neither test, so an empty
         * object goes out under the media root.
         */
        public long EnableHWAcceleration(boolean enable, WmeHWAccelerationConfig config)
        {
            Log.v("MediaSession", "BaseVideoConfig::EnableHWAcceleration, enable=" + enable);
            JSONObject mParams = new JSONObject();
            try {
                if (config == WmeHWAccelerationConfig.WmeHWAcceleration_Encoder)
                    mParams.put("bHWEncoder", enable);
                if (config == WmeHWAccelerationConfig.WmeHWAcceleration_Decoder)
                    mParams.put("bHWDecoder", enable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Sends one boolean key, "enableAVCSimulcast".
         */
        public long EnableAVCSimulcast(boolean value)
        {
            Log.v("MediaSession", "BaseVideoConfig::EnableAVCSimulcast");
            JSONObject obj = new JSONObject();
            try {
                obj.put("enableAVCSimulcast", value );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, obj);
        }

        /**
         * Sends "enable1080PVideo" with the given value.
         */
        public long Enable1080PVideo(boolean value)
        {
            Log.v("MediaSession", "BaseVideoConfig::Enable1080PVideo");
            JSONObject obj = new JSONObject();
            try {
                obj.put("enable1080PVideo", value );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, obj);
        }

        /**
         * Sends "disable90PVideo", and the log line records the value.
         */
        public long Disable90PVideo(boolean value)
        {
            Log.v("MediaSession", "BaseVideoConfig::Disable90PVideo, value:" + value);
            JSONObject obj = new JSONObject();
            try {
                obj.put("disable90PVideo", value );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, obj);
        }

        /**
         * Sends the boolean "bLimitNalSize". SetMaxNalSize sets the size itself under a separate
         * key.
         */
        public long LimitNalSize(boolean enable)
        {
            Log.v("MediaSession", "BaseVideoConfig::LimitNalSize, enable=" + enable);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("bLimitNalSize", enable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Uses the key "uMaxStreamsCount", the same key name AudioConfig.EnableClientMix writes
         * under "audio".
         */
        public long SetInitSubscribeCount(long count)
        {
            Log.v("MediaSession", "BaseVideoConfig::SetInitSubscribeCount, count=" + count);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("uMaxStreamsCount", count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Sends "bEnableCVO" as a boolean.
         */
        public long EnableCVO(boolean bEnable)
        {
            Log.v("MediaSession", "BaseVideoConfig::EnableCVO, bEnable=" + bEnable);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("bEnableCVO", bEnable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Sends "enableUpdateCapParam" as a boolean.
         */
        public long EnableUpdateCapParam(boolean bEnable)
        {
            Log.v("MediaSession", "BaseVideoConfig::EnableUpdateCapParam, bEnable=" + bEnable);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableUpdateCapParam", bEnable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Sends "enableSelfPreviewHorizontalMirror" as a boolean.
         */
        public long EnableSelfPreviewHorizontalMirror(boolean bEnable)
        {
            Log.v("MediaSession", "BaseVideoConfig::EnableSelfPreviewHorizontalMirror, bEnable=" + bEnable);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableSelfPreviewHorizontalMirror", bEnable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Sends "enableCHP" as a boolean.
         */
        public long EnableCHP(boolean bEnable)
        {
            Log.v("MediaSession", "BaseVideoConfig::EnableCHP, bEnable=" + bEnable);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableCHP", bEnable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }

        /**
         * Sends "enableSmoothPlay" as a boolean.
         */
        public long EnableSmoothPlay(boolean bEnable)
        {
            Log.v("MediaSession", "BaseVideoConfig::EnablEnableSmoothPlayeCHP, bEnable=" + bEnable);
            JSONObject mParams = new JSONObject();
            try {
                mParams.put("enableSmoothPlay", bEnable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, mParams);
        }
    }
    // class BaseVideoConfig end


    public static class VideoConfig extends BaseVideoConfig
    {
        /**
         * Gives the BaseVideoConfig keys the "video" root.
         */
        public VideoConfig(MediaConnection mediaConnection, long mid)
        {
            super(mediaConnection, mid);
        }

        /**
         * Wraps the fragment under "video"; for example, {"video":{"bEnableCVO":true}}.
         */
        @Override
        protected long setParameters(long mid, JSONObject mParams)
        {
            JSONObject root = new JSONObject();
            try {
                root.put("video", mParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return m_pMediaConnection.setParameters(mid, root.toString());
        }

        /**
         * Returns the "video" sub-object, or null when it is absent or the snapshot does not
         * parse. It reads with m_mid, just as AudioConfig does.
         */
        @Override
        protected JSONObject getParameters(long mid)
        {
            String root = m_pMediaConnection.getParameters(m_mid);
            try {
                JSONObject obj = new JSONObject(root);
                if (!obj.has("video"))
                    return null;
                return obj.getJSONObject("video");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    // class VideoConfig end

    public static class ShareConfig extends BaseVideoConfig
    {
        /**
         * Shares every BaseVideoConfig setter, but its overrides place them under "screen". For
         * example, EnableCVO here writes {"screen":{"bEnableCVO":...}}.
         */
        public ShareConfig(MediaConnection mediaConnection, long mid)
        {
            super(mediaConnection, mid);
        }

        /**
         * Wraps the fragment under "screen" before sending it for this mid.
         */
        @Override
        protected long setParameters(long mid, JSONObject mParams)
        {
            JSONObject root = new JSONObject();
            try {
                root.put("screen", mParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return m_pMediaConnection.setParameters(mid, root.toString());
        }

        /**
         * Returns the "screen" sub-object, or null when it is missing or the text does not parse.
         */
        @Override
        protected JSONObject getParameters(long mid)
        {
            String root = m_pMediaConnection.getParameters(m_mid);
            try {
                JSONObject obj = new JSONObject(root);
                if (!obj.has("screen"))
                    return null;
                return obj.getJSONObject("screen");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Sends the frame-rate cap as an int. No bounds check is made here.
         */
        public long SetScreenMaxCaptureFps(int nFps)
        {
            Log.v("MediaSession", "ShareConfig::SetScreenMaxCaptureFps to " + nFps);
            JSONObject obj = new JSONObject();
            try {
                obj.put("screenMaxCaptureFps", nFps );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, obj);
        }

        /**
         * Returns 0 when the key is absent, when the snapshot is null, or when a read fails.
         */
        public int GetScreenMaxCaptureFps()
        {
            Log.v("MediaSession", "ShareConfig::GetScreenMaxCaptureFps");
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("screenMaxCaptureFps"))
                {
                    return obj.getInt("screenMaxCaptureFps");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Writes "downSampleMaxHeight" as an int.
         */
        public long SetScreenCaptureDownSampleMaxHeight(int nMaxHeight)
        {
            Log.v("MediaSession", "ShareConfig::SetScreenCaptureDownSampleMaxHeight to " + nMaxHeight);
            JSONObject obj = new JSONObject();
            try {
                obj.put("downSampleMaxHeight", nMaxHeight );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, obj);
        }

        /**
         * Reads back "downSampleMaxHeight", defaulting to 0.
         */
        public int GetScreenCaptureDownSampleMaxHeight()
        {
            Log.v("MediaSession", "ShareConfig::GetScreenCaptureDownSampleMaxHeight");
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("downSampleMaxHeight"))
                {
                    return obj.getInt("downSampleMaxHeight");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Sends the mode integer unchanged.
         */
        public long SetScreenCodecMode(int nScreenCodecMode)
        {
            Log.v("MediaSession", "ShareConfig::SetScreenCodecMode to " + nScreenCodecMode);
            JSONObject obj = new JSONObject();
            try {
                obj.put("screenCodecMode", nScreenCodecMode );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, obj);
        }

        /**
         * Returns 0 for an absent key, so mode 0 and "unset" look the same.
         */
        public int GetScreenCodecMode()
        {
            Log.v("MediaSession", "ShareConfig::GetScreenCodecMode");
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("screenCodecMode"))
                {
                    return obj.getInt("screenCodecMode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Sets both flags in one call. Separate getters read each of them back.
         */
        public long EnableCaptureVideoContent(boolean enabled, boolean withAudio)
        {
            Log.v("MediaSession", "ShareConfig::EnableCaptureVideoContent to " + enabled);
            JSONObject obj = new JSONObject();
            try {
                obj.put("enableCaptureVideoContent", enabled );
                obj.put("enableCaptureVideoContentWithAudio", withAudio);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, obj);
        }

        /**
         * Reads only "enableCaptureVideoContent", defaulting to false.
         */
        public boolean IsEnableCaptureVideoContent()
        {
            Log.v("MediaSession", "ShareConfig::IsEnableCaptureVideoContent");
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("enableCaptureVideoContent"))
                {
                    return obj.getBoolean("enableCaptureVideoContent");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Reads the audio flag written alongside the content flag, defaulting to false.
         */
        public boolean IsEnableCaptureVideoContentWithAudio()
        {
            Log.v("MediaSession", "ShareConfig::IsEnableCaptureVideoContentWithAudio");
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("enableCaptureVideoContentWithAudio"))
                {
                    return obj.getBoolean("enableCaptureVideoContentWithAudio");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends "sharingOverVideoPipeline" under "screen".
         */
        public long SharingOverVideoPipeline(boolean enabled)
        {
            Log.v("MediaSession", "ShareConfig::SharingOverVideoPipeline to " + enabled);
            JSONObject obj = new JSONObject();
            try {
                obj.put("sharingOverVideoPipeline", enabled);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(m_mid, obj);
        }

        /**
         * Returns false when the key is missing or unreadable.
         */
        public boolean IsSharingOverVideoPipeline()
        {
            Log.v("MediaSession", "ShareConfig::IsSharingOverVideoPipeline");
            try {
                JSONObject obj = this.getParameters(m_mid);
                if (obj != null && obj.has("sharingOverVideoPipeline"))
                {
                    return obj.getBoolean("sharingOverVideoPipeline");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
	}
	// class ShareConfig end

    public static class GlobalConfig
    {
        /**
         * Global settings need only the connection, with no media id field.
         */
        private MediaConnection m_pMediaConnection;
        public GlobalConfig(MediaConnection mediaConnection)
        {
            m_pMediaConnection = mediaConnection;
        }

        /**
         * Always uses media id -1 and no wrapping key, so global keys sit at the top level of the
         * JSON text.
         */
        protected long setParameters(JSONObject mParams)
        {
            return m_pMediaConnection.setParameters(-1, mParams.toString());
        }

        /**
         * Parses the whole id -1 snapshot. Returns null on a parse failure, and every getter below
         * checks for that null.
         */
        protected JSONObject getParameters()
        {
            String mParams = m_pMediaConnection.getParameters(-1);
            try {
                return new JSONObject(mParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * This path skips the JSON route and calls the static NativeMediaSession.setTCAECEnabled
         * directly, returning its result.
         */
        public long enableTCAEC(boolean enableTcAec)
        {
            return NativeMediaSession.setTCAECEnabled(enableTcAec);
        }

        /**
         * Sends the display name of the type. For example, All goes out as "All" and None goes out
         * as "Unknown".
         */
        public long EnablePerformanceTraceDump(WmePerformanceDumpType value)
        {
            Log.v("MediaSession", "GlobalConfig::EnablePerformanceTraceDump, value=" + MediaConfig.ConvPerformanceDumpTypeToString(value));
            JSONObject obj = new JSONObject();
            try {
                obj.put("enablePerformanceStatDump", MediaConfig.ConvPerformanceDumpTypeToString(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Sends the top-level key "enableQos".
         */
        public long EnableQos(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableQos");
            JSONObject obj = new JSONObject();
            try {
                obj.put("enableQos", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Reads "enableQos", defaulting to false.
         */
        public boolean IsQosEnabled()
        {
            Log.v("MediaSession", "GlobalConfig::IsQosEnabled");
            try {
                JSONObject obj = this.getParameters();
                if (obj != null && obj.has("enableQos"))
                {
                    return obj.getBoolean("enableQos");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The key is "supportCmulti", which IsMultiStreamEnabled also reads.
         */
        public long EnableMultiStream(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableMultiStream, value=" + value);
            JSONObject obj = new JSONObject();
            try {
                obj.put("supportCmulti", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * The key sent is "enableAQERefine".
         */
        public long EnableFixAudioProcessingArch(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableFixAudioProcessingArch, value=" + value);
            JSONObject obj = new JSONObject();
            try {
                obj.put("enableAQERefine", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Reads "supportCmulti", defaulting to false.
         */
        public boolean IsMultiStreamEnabled()
        {
            Log.v("MediaSession", "GlobalConfig::IsMultiStreamEnabled");
            try {
                JSONObject obj = this.getParameters();
                if (obj != null && obj.has("supportCmulti"))
                {
                    return obj.getBoolean("supportCmulti");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends "enableICE" as a top-level boolean.
         */
        public long EnableICE(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableICE, value=" + value);
            JSONObject obj = new JSONObject();
            try {
                obj.put("enableICE", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Sends "enableFQDNInICE". No getter here reads it back.
         */
        public long EnableFQDNInICE(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableFQDNInICE, value=" + value);
            JSONObject obj = new JSONObject();
            try {
                obj.put("enableFQDNInICE", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Returns false when the key is absent or the snapshot is null.
         */
        public boolean IsICEEnabled()
        {
            Log.v("MediaSession", "GlobalConfig::IsICEEnabled");
            try {
                JSONObject obj = this.getParameters();
                if (obj != null && obj.has("enableICE"))
                {
                    return obj.getBoolean("enableICE");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends the top-level key "enableSRTP".
         */
        public long EnableSRTP(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableSRTP, value=" + value);
            JSONObject obj = new JSONObject();
            try {
                obj.put("enableSRTP", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Reads "enableSRTP", defaulting to false.
         */
        public boolean IsSRTPEnabled()
        {
            Log.v("MediaSession", "GlobalConfig::IsSRTPEnabled");
            try {
                JSONObject obj = this.getParameters();
                if (obj != null && obj.has("enableSRTP"))
                {
                    return obj.getBoolean("enableSRTP");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends "enableDtlsSRTP", which is separate from "enableSRTP".
         */
        public long EnableDtlsSRTP(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableDtlsSRTP");
            JSONObject obj = new JSONObject();
            try {
                obj.put("enableDtlsSRTP", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Reads "enableDtlsSRTP", defaulting to false.
         */
        public boolean IsDtlsSRTPEnabled()
        {
            Log.v("MediaSession", "GlobalConfig::IsDtlsSRTPEnabled");
            try {
                JSONObject obj = this.getParameters();
                if (obj != null && obj.has("enableDtlsSRTP"))
                {
                    return obj.getBoolean("enableDtlsSRTP");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The float widens to double when stored, so 0.1f goes out as 0.10000000149011612.
         * org.json also throws JSONException here for NaN or infinite values.
         */
        public long SetQoSMaxLossRatio(float fQoSMaxLossRatio)
        {
            Log.v("MediaSession", "GlobalConfig::SetQoSMaxLossRatio, fQoSMaxLossRatio=" + fQoSMaxLossRatio);
            JSONObject obj = new JSONObject();
            try {
                obj.put("QoSMaxLossRatio", fQoSMaxLossRatio);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Narrows the stored double back to float. When the key is absent, the 0L literal widens
         * to 0.0f.
         */
        public float GetQoSMaxLossRatio()
        {
            Log.v("MediaSession", "GlobalConfig::GetQoSMaxLossRatio");
            try {
                JSONObject obj = this.getParameters();
                if (obj != null && obj.has("QoSMaxLossRatio"))
                {
                    return (float) obj.getDouble("QoSMaxLossRatio");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0L;
        }

        /**
         * Sends "QoSMinBandwidth" as a long.
         */
        public long SetQoSMinBandwidth(long uQoSMinBandwidth)
        {
            Log.v("MediaSession", "GlobalConfig::SetQoSMinBandwidth, uQoSMinBandwidth=" + uQoSMinBandwidth);
            JSONObject obj = new JSONObject();
            try {
                obj.put("QoSMinBandwidth", uQoSMinBandwidth);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Reads "QoSMinBandwidth" as a long, defaulting to 0.
         */
        public long GetQoSMinBandwidth()
        {
            Log.v("MediaSession", "GlobalConfig::GetQoSMinBandwidth");
            try {
                JSONObject obj = this.getParameters();
                if (obj != null && obj.has("QoSMinBandwidth"))
                {
                    return obj.getLong("QoSMinBandwidth");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }
        
        /**
         * Sends "enableRTCPMux" as a top-level boolean.
         */
        public long EnableRTCPMux(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableRTCPMux, value=" + value);
            JSONObject obj = new JSONObject();
            try {
                obj.put("enableRTCPMux", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Reads "enableRTCPMux", defaulting to false.
         */
        public boolean IsRTCPMuxEnabled()
        {
            Log.v("MediaSession", "GlobalConfig::IsRTCPMuxEnabled");
            try {
                JSONObject obj = this.getParameters();
                if (obj != null && obj.has("enableRTCPMux"))
                {
                    return obj.getBoolean("enableRTCPMux");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends all three values in one object as integers. For example, WmeNetwork_video_off with
         * DIRECTION_DOWNLINK goes out as 1 and 1.
         */
        public long SetNetworkNotificationParam(WmeNetworkStatus status, WmeNetworkDirection direction, long waitMilliseconds)
        {
            Log.v("MediaSession", "GlobalConfig::SetNetworkNotificationParam, status=" + status + ", direction=" + direction + ", waitMilliseconds=" + waitMilliseconds);
            JSONObject obj = new JSONObject();
            try {
                obj.put("networkStatus", status.value());
                obj.put("networkDirection", direction.value());
                obj.put("waitMilliseconds", waitMilliseconds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Passes the capability text through as one string value; it is not parsed here.
         */
        public long SetDeviceMediaSettings(String capability)
        {
            Log.v("MediaSession", "GlobalConfig::SetDeviceMediaSettings");
            JSONObject obj = new JSONObject();
            try {
                obj.put("deviceCapability", capability);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Sends "enableDSCP" as a top-level boolean.
         */
        public long EnableDSCP(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableDSCP");
            JSONObject obj = new JSONObject();
            try {
                obj.put("enableDSCP", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Unlike the other global getters, this one returns true when the snapshot is null, the
         * key is absent, or the value is unreadable.
         */
        public boolean IsDSCPEnable()
        {
            Log.v("MediaSession", "GlobalConfig::IsDSCPEnable");
            try {
                JSONObject obj = this.getParameters();
                if (obj != null && obj.has("enableDSCP"))
                {
                    return obj.getBoolean("enableDSCP");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Sends all three per-media markings in one call, so they arrive together.
         */
        public long SetDSCPMarking(long uDSCPofAudio, long uDSCPofVideo, long uDSCPofScreen)
        {
            Log.v("MediaSession", "GlobalConfig::SetDSCPMarking, uDSCPofAudio=" + uDSCPofAudio + ", uDSCPofVideo=" + uDSCPofVideo + ", uDSCPofScreen=" + uDSCPofScreen);
            JSONObject obj = new JSONObject();
            try {
                obj.put("DSCPofAudio", uDSCPofAudio);
                obj.put("DSCPofVideo", uDSCPofVideo);
                obj.put("DSCPofScreen", uDSCPofScreen);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Passes the toggles text unchanged, with no validation here.
         */
        public long SetFeatureToggles(String featureToggles)
        {
            Log.v("MediaSession", "GlobalConfig::SetFeatureToggles");
            JSONObject obj = new JSONObject();
            try {
                // Sent as a string value.
                obj.put("featureToggles", featureToggles);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Returns the toggles as text. It is null when the key is absent, or when parsing fails.
         */
        public String GetFeatureToggles()
        {
            // Stays null unless a string is actually read.
            String ret = null;
            Log.v("MediaSession", "GlobalConfig::GetFeatureToggles");
            try {
                JSONObject obj = this.getParameters();
                if (obj != null && obj.has("featureToggles"))
                {
                    ret = obj.getString("featureToggles");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * The JSON key is the same as the method name.
         */
        public long SetShowStunTraceIP(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::SetShowStunTraceIP");
            JSONObject obj = new JSONObject();
            try {
                obj.put("SetShowStunTraceIP", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Sends the three ICE timeouts together in one object.
         */
        public long SetICETimeoutParams(int nInactiveTimeout,int nConnectTimeout,int nTerminateTimeout)
        {
            Log.v("MediaSession", "GlobalConfig::SetICETimeoutParams, nInactiveTimeout=" + nInactiveTimeout + ", nConnectTimeout=" + nConnectTimeout + ", nTerminateTimeout=" + nTerminateTimeout);
            JSONObject obj = new JSONObject();
            try {
                obj.put("iceInactiveTimeout", nInactiveTimeout);
                obj.put("iceConnectTimeout", nConnectTimeout);
                obj.put("iceTerminateTimeout", nTerminateTimeout);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * The count goes out under the key "MQESendMinuteCnt".
         */
        public long setSendMQEInMinutes(int nSendMQEInMinutes)
        {
            Log.v("MediaSession", "GlobalConfig::setSendMQEInMinutes, nSendMQEInMinutes=" + nSendMQEInMinutes);
            JSONObject obj = new JSONObject();
            try {
                obj.put("MQESendMinuteCnt", nSendMQEInMinutes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }

        /**
         * Sends "EnableMQECallback" as a top-level boolean.
         */
        public long EnableMQECallback(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableMQECallback, value=" + value);
            JSONObject obj = new JSONObject();
            try {
                obj.put("EnableMQECallback", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }
        
        /**
         * Sends the boolean under the key "insecureLogs".
         */
        public long EnableInsecureLogs(boolean value)
        {
            Log.v("MediaSession", "GlobalConfig::EnableInsecureLogs, value=" + value);
            JSONObject obj = new JSONObject();
            try {
                obj.put("insecureLogs", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return setParameters(obj);
        }
    }
    // class GlobalConfig end
}
