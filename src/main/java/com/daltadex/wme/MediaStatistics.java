/*
 * Defines plain holders for call statistics (audio, video, screen sharing, network, connection,
 * CPU, memory and bandwidth-estimation metrics) and converts them to JSON. The static to_json
 * reflects over an object's declared fields, so its keys are the Java field names; the per-group
 * to_json methods nest those results under fixed keys such as "audioInNet" or "shareLocal".
 * SharingStatistics alone is also filled from JSON, through from_json reading a nested
 * common/sharer/viewer document. Fixed-capacity arrays are sized by the constants below, with
 * count fields telling how many entries hold data.
 */
package com.daltadex.wme;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaStatistics {
    /**
     * Capacities: cores in CpuUsage.pfCores, threads in CpuUsage.pThreadUsages, cells in each
     * NetworkMetricStats histogram, and slots in each of the three AggregateNetworkMetricStats
     * event lists.
     */
    public static final int MAX_CORES_NUMBER = 16;
    public static final int MAX_TOP_THREADS = 20;
    public static final int HISTOGRAM_CELL_NUMBERS = 21;
    public static final int MAX_AGGRESMOOTH_ITEM_NUMBERS = 20;
    /**
     * Serializes obj one level deep by reflection: each field declared in obj's own class, not
     * inherited ones, becomes a key named after the field. A non-array field is stored as its
     * value unchanged, so a nested holder such as ScreenStats.mVideoStats is not converted, and
     * callers convert such members themselves. obj must be non-null; getClass on null throws a
     * NullPointerException that is not caught here.
     */
    public static <T> JSONObject to_json(T obj) {
        JSONObject root = new JSONObject();
        try {
            Class<?> cls = obj.getClass();
            Field []fields = cls.getDeclaredFields();
            for (Field field : fields) {
                Object value = field.get(obj);
                // Arrays go in as JSON arrays, their objects serialized the same way.
                if (value != null && value.getClass().isArray()) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < Array.getLength(value); i++) {
                        Object item = Array.get(value, i);
                        // Null and numeric items go in as they are; anything else is serialized
                        // recursively, e.g. each ThreadUsage becomes {"szThreadName":...,
                        // "fUsage":...}. Every slot is written, so a CpuUsage yields 16 core
                        // entries and 20 thread entries whatever nCores and nThreads say.
                        array.put(item == null || item instanceof Number ? item : to_json(item));
                    }
                    value = array;
                }
                // JSONObject.put with a null value removes the key, so a null field, such as an
                // unset string, is absent from the output.
                root.put(field.getName().toString(), value);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return root;
    }
    /**
     * Video counters for one side; SharingStatistics.from_json fills only some of them, and the
     * others keep their defaults of zero or false.
     */
    public static class VideoStats {

        public long uWidth;
        public long uHeight;
        public long uStreamNum;
        public float fFrameRate;
        public float fBitRate;
        public float fAvgBitRate;
        public long uIDRReqNum;
        public long uIDRSentRecvNum;
        public long uIDRSentNum;
        public long uIDRRecvNum;
        public float fDecoderFrameDropRatio;
        public long uRenderFrameCount;
        public long uEncodeFrameCount;
        public long uEcNumCount; // being effected by error concealment count
        public boolean bHWEnable;
        public long uProfile;
        public long uCapturedFrames;
    };

    /**
     * Capture counters for one side of a share, read from the sharer's "capturer" object.
     */
    public static class ScreenCaptureStats {
        public long uTotalCapturedFrames;
        public long uMsAverageCaptureTime;
    };

    /**
     * Pairs the video and capture stats of one side; both members are created up front so
     * from_json can assign into them without null checks.
     */
    public static class ScreenStats {
        public VideoStats mVideoStats = new VideoStats();
        public ScreenCaptureStats mScreenCaptureStats = new ScreenCaptureStats();
    };

    public static class AudioStats {
        public long uJitterDropMs;
        public long codecType;
        public long uBitRate;
        public long uCodecFECRecoveredPackets;
        public boolean bEnableCodecFEC;
    };

    /**
     * Network counters for one direction of a share or call; from_json reads the float ratios as
     * strings and never sets uAdaptedFrames, uDroppedFrames or uMaxBufferedMs.
     */
    public static class NetworkStatistics {
        public long uJitter;           /// ack delay based jitter
        public long uRoundTripTime;    /// ack delay based RTT
        public long uLostPackets;      /// RTP lost packets number
        public long uFailedIOPackets;  /// RTP failed IO packets number
        public long uPackets;          /// RTP received packets number
        public long uBytes;            /// RTP received bytes number
        public long uBitRate;          /// RTP received bit rate
        public float fLossRatio;       /// RTP loss packet ratio, max fLossRatio among all streams
        public long uOOOPackets;       /// RTP delay arrive packets number
        public long uDupPackets;       /// RTP duplicated packets number
        public long uRRtimeWindowMs;   /// RTP RR window time in milliseconds
        public long uFECLevel;         /// uint32, percentile, lowerBound is 0, 100 means FEC is disabled
        public long uFECRecoveredPackets; /// RTP received FEC packets number
        public long uFECBitRate;       /// RTP received FEC bit rate
        public float fRTPDropRatio;    /// Stream layer RTP loss ratio
        public float fFECResidualLoss; /// Receiving loss after FEC recovery
        public long uEvaluatedBW;      /// Receiving network evaluated throughput, estimated UL, or estimated DL
        public long uFECBW;            /// Incoming FEC bandwidth
        public long uAdaptedFrames;    /// RTP Adapted frames
        public long uDroppedFrames;    /// RTP Adapter drop frames
        public long uMaxBufferedMs;    /// Adapter max buffered time ms, buffer length indicate latency
    }
    /**
     * Transport counters for one connection; from_json sets the packet counts, addresses and ports
     * but not the time fields or connectionType.
     */
    public static class ConnectionStats {
        public long uRTPReceived;
        public long uRTPSent;
        public long uRTCPReceived;
        public long uRTCPSent;
        /**
         * Strings start empty rather than null, so a fresh instance still serializes these keys as
         * "" instead of leaving them out.
         */
        public String remoteIp = "";
        public String localIp = "";
        public long uRemotePort;
        public long uLocalPort;
        public long timeBound;
        public long timeConnecting;
        public long timeConnected;
        public long timeSent;
        public long timeReceived;
        public String connectionType = "";
    }
    /**
     * Audio stats for both directions; the members start null and each must be assigned before
     * to_json, because the static to_json throws on a null object.
     */
    public static class AudioStatistics {
        public AudioStats mLocal;
        public AudioStats mRemote;
        public NetworkStatistics mLocalSession;
        public NetworkStatistics mRemoteSession;
        public ConnectionStats mConnection;
        /**
         * The remote session is written under "audioInNet" and the local session under
         * "audioOutNet"; mConnection, mRemote and mLocal go under audioConn, audioRemote and
         * audioLocal.
         */
        public JSONObject to_json() {
            JSONObject root = new JSONObject();
            try {
                JSONObject audioConn = MediaStatistics.to_json(mConnection);
                root.put("audioConn", audioConn);

                JSONObject audioInNet = MediaStatistics.to_json(mRemoteSession);
                root.put("audioInNet", audioInNet);

                JSONObject audioOutNet = MediaStatistics.to_json(mLocalSession);
                root.put("audioOutNet", audioOutNet);

                JSONObject audioRemote = MediaStatistics.to_json(mRemote);
                root.put("audioRemote", audioRemote);

                JSONObject audioLocal = MediaStatistics.to_json(mLocal);
                root.put("audioLocal", audioLocal);
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
            return root;
        }
    };


    /**
     * Same layout and null-start rule as AudioStatistics but for video, plus mRemoteTrackCount,
     * which is written inside the remote section.
     */
    public static class VideoStatistics {
        public VideoStats mLocal;
        public VideoStats mRemote;
        public NetworkStatistics mLocalSession;
        public NetworkStatistics mRemoteSession;
        public ConnectionStats mConnection;
        public long mRemoteTrackCount;
        public JSONObject to_json() {
            JSONObject root = new JSONObject();
            try {
                JSONObject videoConn = MediaStatistics.to_json(mConnection);
                root.put("videoConn", videoConn);

                JSONObject videoInNet = MediaStatistics.to_json(mRemoteSession);
                root.put("videoInNet", videoInNet);

                JSONObject videoOutNet = MediaStatistics.to_json(mLocalSession);
                root.put("videoOutNet", videoOutNet);

                JSONObject videoRemote = MediaStatistics.to_json(mRemote);
                // The count joins the remote video keys instead of sitting at the top level, e.g.
                // "videoRemote":{"uWidth":1280,...,"trackCount":2}.
                videoRemote.put("trackCount", mRemoteTrackCount);
                root.put("videoRemote", videoRemote);

                JSONObject videoLocal = MediaStatistics.to_json(mLocal);
                root.put("videoLocal", videoLocal);

            }
            catch(JSONException e) {
                e.printStackTrace();
            }
            return root;
        }
    };

    /**
     * One entry of the CpuUsage top-thread list; the array branch of the static to_json turns it
     * into a nested object.
     */
    public static class ThreadUsage {
        public String szThreadName;
        public float  fUsage;
    };

    /**
     * Arrays are allocated at full capacity; nCores and nThreads tell how many leading entries
     * hold data, while to_json writes every slot, unused thread slots included.
     */
    public static class CpuUsage {
        public float         fTotalUsage;             /// total cpu usage
        public float         fEstimateUsage;          /// cpu estimated usage
        public float[]       pfCores = new float[MAX_CORES_NUMBER];            /// single core cpu usage
        public int           nCores;                  /// actual number of cores returned
        public float         fProcessUsage;           /// actual proces usage
        public ThreadUsage[] pThreadUsages = new ThreadUsage[MAX_TOP_THREADS]; /// top threads and usage
        public int           nThreads;                /// actual number of threads returned
        public JSONObject to_json(){

            return MediaStatistics.to_json(this);
        }
    };

    public static class MemoryUsage {
        public float     fMemroyUsage;
        public long      uMemoryUsed;
        public long      uMemoryTotal;
        public long      uProcessMemroyUsed;
        /**
         * Serialized by reflection, so the JSON keys are exactly these field names.
         */
        public JSONObject to_json(){

            return MediaStatistics.to_json(this);
        }
    };

    /**
     * Summary of one metric as mean, stddev and cov, plus a histogram of HISTOGRAM_CELL_NUMBERS
     * cells that the static to_json writes as a 21-number JSON array.
     */
    public static class NetworkMetricStats {
        public double mean;
        public double stddev;
        public double cov;
        public double[] histo = new double[HISTOGRAM_CELL_NUMBERS];
    };

    /**
     * AggressiveData, SmoothData and OscillationData share one shape (a time cost, start and end
     * bandwidth, and one score), and each serializes to an object with those four field names as
     * keys.
     */
    public static class AggressiveData {
        public long timecost;
        public double start_bw;
        public double end_bw;
        public double aggressiveness;
    };

    public static class SmoothData {
        public long timecost;
        public double start_bw;
        public double end_bw;
        public double smoothness;
    };

    public static class OscillationData {
        public long timecost;
        public double start_bw;
        public double end_bw;
        public double oscillation;
    };

    /**
     * Bandwidth-estimation summary: six metric summaries, three fixed-capacity event lists whose
     * used lengths are held in the Size fields, and two float scores.
     */
    public static class AggregateNetworkMetricStats {
       public NetworkMetricStats estibw = new NetworkMetricStats(); // kbps
       public NetworkMetricStats recvrate = new NetworkMetricStats(); // kbps 不排除FEC流
       public NetworkMetricStats sendrate = new NetworkMetricStats(); // kbps, 根据目前设定可能不排除FEC流
       public NetworkMetricStats lossrate = new NetworkMetricStats(); // % packet loss ratio
       public NetworkMetricStats rtt = new NetworkMetricStats(); // milli seconds
       public NetworkMetricStats qdelay = new NetworkMetricStats(); // queuing delay, milli seconds
       /**
        * Slots start null; entries 0 to size-1 of each list must be filled before to_json, since a
        * null entry makes the static to_json throw.
        */
       public AggressiveData[] upgrading = new AggressiveData[MAX_AGGRESMOOTH_ITEM_NUMBERS];
       public SmoothData[] downgrading = new SmoothData[MAX_AGGRESMOOTH_ITEM_NUMBERS];
       public OscillationData[] oscillation = new OscillationData[MAX_AGGRESMOOTH_ITEM_NUMBERS];
       public float stability; // oscillation
       public float bandwidthusage; // the percentage of total bandwidth actually used
       /**
        * Used-slot counts; each must stay between 0 and MAX_AGGRESMOOTH_ITEM_NUMBERS because
        * to_json indexes the arrays up to these values.
        */
       public int upgradingSize = 0;
       public int downgradingSize = 0;
       public int oscillationSize = 0;

        public JSONObject to_json() {
            JSONObject root = new JSONObject();
            try {
                JSONObject jestibw = MediaStatistics.to_json(estibw);
                root.put("estibw",jestibw);

                JSONObject jrecvrate = MediaStatistics.to_json(recvrate);
                root.put("recvrate",jrecvrate);

                JSONObject jsendrate = MediaStatistics.to_json(sendrate);
                root.put("sendrate",jsendrate);

                JSONObject jlossrate = MediaStatistics.to_json(lossrate);
                root.put("lossrate",jlossrate);

                JSONObject jrtt = MediaStatistics.to_json(rtt);
                root.put("rtt",jrtt);

                JSONObject jqdelay = MediaStatistics.to_json(qdelay);
                root.put("qdelay",jqdelay);

                JSONArray jupgrading = new JSONArray();
                // Writes only the first upgradingSize entries, e.g. a size of 3 gives a
                // three-element array although the array has 20 slots; a size above 20 throws
                // ArrayIndexOutOfBoundsException, which is not caught.
                for(int i=0;i<upgradingSize;++i) {
                    JSONObject jagrresiveItem = MediaStatistics.to_json(upgrading[i]);
                    jupgrading.put(jagrresiveItem);
                }
                root.put("upgrading",jupgrading);

                JSONArray jdowngrading = new JSONArray();
                for(int i= 0;i<downgradingSize;++i) {
                    JSONObject jsmoothItem = MediaStatistics.to_json(downgrading[i]);
                    jdowngrading.put(jsmoothItem);
                }
                root.put("downgrading",jdowngrading);

                JSONArray joscillation = new JSONArray();
                for(int i= 0;i<oscillationSize;++i) {
                    JSONObject joscillationItem = MediaStatistics.to_json(oscillation[i]);
                    joscillation.put(joscillationItem);
                }
                root.put("oscillation",joscillation);

                // Each scalar is wrapped in an object under the key "float", e.g.
                // "stability":{"float":0.5}, rather than stored as a bare number.
                JSONObject jstability = new JSONObject();
                jstability.put("float",stability);
                root.put("stability",jstability);

                JSONObject jbandwidthusage = new JSONObject();
                jbandwidthusage.put("float",bandwidthusage);
                root.put("bandwidthusage",jbandwidthusage);

            }catch(JSONException e) {
                e.printStackTrace();
            }
            return root;
        }
    };

    /**
     * Screen-sharing stats for both sides; all five members are created up front, so from_json
     * writes into nested fields directly.
     */
    public static class SharingStatistics {
        public ScreenStats mLocal = new ScreenStats();
        public ScreenStats mRemote = new ScreenStats();
        public NetworkStatistics mScreenInNet = new NetworkStatistics();
        public NetworkStatistics mScreenOutNet = new NetworkStatistics();
        public ConnectionStats mConnection = new ConnectionStats();

        /**
         * Parses strJson into the existing members; the expected layout is common with screenConn,
         * screenInNet and screenOutNet, sharer with video and capturer, and viewer with video. A
         * missing key or a non-numeric ratio throws, the exception is printed, and parsing stops
         * there, so fields assigned earlier keep their new values and later ones keep their old
         * ones.
         */
        public void from_json(String strJson)
        {
            JSONObject root;
            try{
                root = new JSONObject(strJson);
                // The common and sharer lookups all run before any assignment, so a missing
                // section there changes nothing; a missing viewer section fails only after the
                // capture stats are set.
                JSONObject common = root.getJSONObject("common");
                JSONObject connection = common.getJSONObject("screenConn");
                JSONObject screenInNet = common.getJSONObject("screenInNet");
                JSONObject screenOutNet = common.getJSONObject("screenOutNet");
                JSONObject local = root.getJSONObject("sharer");
                JSONObject localVideo = local.getJSONObject("video");
                JSONObject localCapture = local.getJSONObject("capturer");
                mLocal.mScreenCaptureStats.uMsAverageCaptureTime = localCapture.getLong("average_captured_time");
                mLocal.mScreenCaptureStats.uTotalCapturedFrames = localCapture.getLong("total_captured_frames");
                // Only the viewer's video object is read; mRemote.mScreenCaptureStats is never set
                // here and keeps its previous values.
                JSONObject remote = root.getJSONObject("viewer");
                JSONObject remoteVideo = remote.getJSONObject("video");
                mConnection.uRTPReceived = connection.getLong("uRTPReceived");
                mConnection.uRTPSent = connection.getLong("uRTPSent");
                mConnection.uRTCPReceived = connection.getLong("uRTCPReceived");
                mConnection.uRTCPSent = connection.getLong("uRTCPSent");
                mConnection.remoteIp = connection.getString("remoteIp");
                mConnection.localIp = connection.getString("localIp");
                mConnection.uRemotePort = connection.getLong("uRemotePort");
                mConnection.uLocalPort = connection.getLong("uLocalPort");
                // Ratios are read with getString and parsed with Float.parseFloat; a non-numeric
                // string throws NumberFormatException, caught at the end.
                mScreenInNet.fLossRatio = Float.parseFloat(screenInNet.getString("fLossRatio"));
                mScreenInNet.uJitter = screenInNet.getLong("uJitter");
                mScreenInNet.uRoundTripTime = screenInNet.getLong("uRoundTripTime");
                mScreenInNet.uBytes         = screenInNet.getLong("uBytes");
                mScreenInNet.uPackets       = screenInNet.getLong("uPackets");
                mScreenInNet.uFailedIOPackets = screenInNet.getLong("uFailedIOPackets");
                mScreenInNet.uBitRate       = screenInNet.getLong("uBitRate");
                mScreenInNet.uOOOPackets    = screenInNet.getLong("uOOOPackets");
                mScreenInNet.uDupPackets  = screenInNet.getLong("uDupPackets");
                mScreenInNet.uLostPackets   = screenInNet.getLong("uLostPackets");
                mScreenInNet.uRRtimeWindowMs = screenInNet.getLong("uRRtimeWindowMs");
                mScreenInNet.uFECLevel      = screenInNet.getLong("uFECLevel");
                mScreenInNet.uFECRecoveredPackets = screenInNet.getLong("uFECRecoveredPackets");
                mScreenInNet.uFECBitRate    = screenInNet.getLong("uFECBitRate");
                mScreenInNet.fRTPDropRatio  = Float.parseFloat(screenInNet.getString("fRTPDropRatio"));
                mScreenInNet.fFECResidualLoss = Float.parseFloat(screenInNet.getString("fFECResidualLoss"));
                mScreenInNet.uEvaluatedBW   = screenInNet.getLong("uEvaluatedBW");
                mScreenInNet.uFECBW         = screenInNet.getLong("uFECBW");

                // The outgoing side reads the incoming side's keys except uDupPackets and
                // fFECResidualLoss, which stay unchanged in mScreenOutNet.
                mScreenOutNet.fLossRatio = Float.parseFloat(screenOutNet.getString("fLossRatio"));
                mScreenOutNet.uJitter    = screenOutNet.getLong("uJitter");
                mScreenOutNet.uRoundTripTime   = screenOutNet.getLong("uRoundTripTime");
                mScreenOutNet.uBytes           = screenOutNet.getLong("uBytes");
                mScreenOutNet.uPackets         = screenOutNet.getLong("uPackets");
                mScreenOutNet.uFailedIOPackets = screenOutNet.getLong("uFailedIOPackets");
                mScreenOutNet.uBitRate         = screenOutNet.getLong("uBitRate");
                mScreenOutNet.uOOOPackets      = screenOutNet.getLong("uOOOPackets");
                mScreenOutNet.uLostPackets     = screenOutNet.getLong("uLostPackets");
                mScreenOutNet.uRRtimeWindowMs = screenOutNet.getLong("uRRtimeWindowMs");
                mScreenOutNet.uFECLevel       = screenOutNet.getLong("uFECLevel");
                mScreenOutNet.uFECRecoveredPackets = screenOutNet.getLong("uFECRecoveredPackets");
                mScreenOutNet.uFECBitRate     = screenOutNet.getLong("uFECBitRate");
                mScreenOutNet.fRTPDropRatio   = Float.parseFloat(screenOutNet.getString("fRTPDropRatio"));
                mScreenOutNet.uEvaluatedBW    = screenOutNet.getLong("uEvaluatedBW");
                mScreenOutNet.uFECBW          = screenOutNet.getLong("uFECBW");

                mLocal.mVideoStats.uWidth = localVideo.getLong("uWidth");
                mLocal.mVideoStats.uHeight = localVideo.getLong("uHeight");
                mLocal.mVideoStats.uStreamNum = localVideo.getLong("uStreamNum");
                mLocal.mVideoStats.fFrameRate = Float.parseFloat(localVideo.getString("fFrameRate"));
                mLocal.mVideoStats.fBitRate = Float.parseFloat(localVideo.getString("fBitRate"));
                mLocal.mVideoStats.fAvgBitRate = Float.parseFloat(localVideo.getString("fAvgBitRate"));
                mLocal.mVideoStats.uIDRReqNum = localVideo.getLong("uIDRReqNum");
                // uIDRSentRecvNum and uIDRSentNum both take "uIDRSentNum" on the sharer side;
                // uIDRRecvNum, uEcNumCount, bHWEnable, uProfile and uCapturedFrames are not read
                // for this side.
                mLocal.mVideoStats.uIDRSentRecvNum = localVideo.getLong("uIDRSentNum");
                mLocal.mVideoStats.uIDRSentNum = localVideo.getLong("uIDRSentNum");
                mLocal.mVideoStats.fDecoderFrameDropRatio = Float.parseFloat(localVideo.getString("fDecoderFrameDropRatio"));
                mLocal.mVideoStats.uRenderFrameCount = localVideo.getLong("uRenderFrameCount");
                mLocal.mVideoStats.uEncodeFrameCount = localVideo.getLong("uEncodeFrameCount");

                mRemote.mVideoStats.uWidth = remoteVideo.getLong("uWidth");
                mRemote.mVideoStats.uHeight = remoteVideo.getLong("uHeight");
                mRemote.mVideoStats.fFrameRate = Float.parseFloat(remoteVideo.getString("fFrameRate"));
                mRemote.mVideoStats.fBitRate = Float.parseFloat(remoteVideo.getString("fBitRate"));
                mRemote.mVideoStats.fAvgBitRate = Float.parseFloat(remoteVideo.getString("fAvgBitRate"));
                mRemote.mVideoStats.uIDRReqNum = remoteVideo.getLong("uIDRReqNum");
                // On the viewer side the combined IDR field takes "uIDRRecvNum" instead;
                // uStreamNum, uIDRSentNum and uEncodeFrameCount are not read here, while uProfile
                // is.
                mRemote.mVideoStats.uIDRSentRecvNum = remoteVideo.getLong("uIDRRecvNum");
                mRemote.mVideoStats.uIDRRecvNum = remoteVideo.getLong("uIDRRecvNum");
                mRemote.mVideoStats.fDecoderFrameDropRatio = Float.parseFloat(remoteVideo.getString("fDecoderFrameDropRatio"));
                mRemote.mVideoStats.uRenderFrameCount = remoteVideo.getLong("uRenderFrameCount");
                mRemote.mVideoStats.uProfile = remoteVideo.getLong("uProfile");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }
        /**
         * Copies every key of json2 into json1 and returns json1 itself, so json1 is changed in
         * place and a key present in both ends with json2's value. Both arguments must be
         * non-null.
         */
        public JSONObject MergeTwoJsonObject(JSONObject json1,JSONObject json2) {
            JSONObject mergedJson = new JSONObject();
            try {
                mergedJson = json1;
                Iterator keys = json2.keys();
                while( keys.hasNext() ) {
                    String key = (String) keys.next();
                    mergedJson.put( key, json2.get(key) );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mergedJson;
        }
        /**
         * The top-level keys differ from the from_json layout: shareConn, shareInNet, shareOutNet,
         * shareLocal and shareRemote, with each side's video and capture stats merged into one
         * object.
         */
        public  JSONObject to_json() {
            JSONObject root = new JSONObject();
            try {
                JSONObject screenConn = MediaStatistics.to_json(mConnection);
                root.put("shareConn", screenConn);
                JSONObject screenInNet = MediaStatistics.to_json(mScreenInNet);
                root.put("shareInNet", screenInNet);
                JSONObject screenOutNet = MediaStatistics.to_json(mScreenOutNet);
                root.put("shareOutNet", screenOutNet);

                // VideoStats and ScreenCaptureStats share no field names, so the merge loses
                // nothing: shareLocal holds the video keys plus uTotalCapturedFrames and
                // uMsAverageCaptureTime.
                JSONObject screenLocal = MergeTwoJsonObject(MediaStatistics.to_json(mLocal.mVideoStats), MediaStatistics.to_json(mLocal.mScreenCaptureStats));
                root.put("shareLocal", screenLocal);
                JSONObject screenRemote = MergeTwoJsonObject(MediaStatistics.to_json(mRemote.mVideoStats), MediaStatistics.to_json(mRemote.mScreenCaptureStats));
                root.put("shareRemote", screenRemote);
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
            return root;
        }
    };
}
