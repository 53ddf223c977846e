/*
 * Carries one proximity detection result: noise and signal levels, Doppler estimate,
 * error-correction count, parse time, token, and two category enums. The constructor takes the
 * categories as raw ints and converts them through each enum's of lookup. An unrecognized number
 * therefore becomes that enum's Unknown instead of throwing. After construction every field is
 * read-only through getters.
 */
package com.daltadex.wme;

import java.util.HashMap;
import java.util.Map;

public class WmeProximityResult {

    /**
     * Each constant carries the int it is stored under, and of reverses that mapping through a
     * map.
     */
    public enum WmeProximityType {
        Unknown(0), Origin(1), RZSS(2);

        private int value;

        private WmeProximityType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * The static block runs after all enum constants exist, so values() is complete when the
         * map is filled.
         */
        private static final Map<Integer, WmeProximityType> intToTypeMap = new HashMap<Integer, WmeProximityType>();
        
        static {
            for (WmeProximityType type : WmeProximityType.values()) {
                intToTypeMap.put(type.value, type);
            }
        }

        /**
         * A lookup miss falls back to Unknown: of(2) gives RZSS, while of(7) or of(-1) gives
         * Unknown.
         */
        public static WmeProximityType of(int i) {
            WmeProximityType type = intToTypeMap.get(i);
            if (type == null) {
                return Unknown;
            } else {
                return type;
            }
        }

    }

    /**
     * Here Unknown has value 2 rather than 0. So of(2) and an unmatched number such as of(9) both
     * give Unknown.
     */
    public enum WmeProximityTokenType {
        Spark(0), Alto(1), Unknown(2);

        private int value;

        private WmeProximityTokenType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        private static final Map<Integer, WmeProximityTokenType> intToTypeMap = new HashMap<Integer, WmeProximityTokenType>();
        static {
            for (WmeProximityTokenType type : WmeProximityTokenType.values()) {
                intToTypeMap.put(type.value, type);
            }
        }

        /**
         * Same lookup and fallback as WmeProximityType.of, backed by this enum's own map.
         */
        public static WmeProximityTokenType of(int i) {
            WmeProximityTokenType type = intToTypeMap.get(i);
            if (type == null) {
                return Unknown;
            } else {
                return type;
            }
        }

    }

    /**
     * The two category ints are converted here, so the getters never see a raw number. The token
     * string is stored as passed, null included.
     */
    public WmeProximityResult(float noise, float signal, float dopplerEst,
            int errorCorrectionCount, int parseTime, String token,
            int proximityType, int tokenType) {
        m_noiseLevel = noise;
        m_signalLevel = signal;
        m_dopplerEst = dopplerEst;
        m_errorCorrectionCount = errorCorrectionCount;
        m_parseTime = parseTime;
        m_token = token;
        m_proximityType = WmeProximityType.of(proximityType);
        m_tokenType = WmeProximityTokenType.of(tokenType);
    }
    
    public float GetNoiseLevel() {
        return m_noiseLevel;
    }

    public  float GetSignalLevel() {
        return m_signalLevel;
    }
    
    public  float GetDopplerEst() {
        return m_dopplerEst;
    }
    
    public  int GetErrorCorrectionCount() {
        return m_errorCorrectionCount;
    }
    
    public  int GetParseTime() {
        return m_parseTime;
    }
    
    public  String GetToken() {
        return m_token;
    }

    public WmeProximityType GetProximityType() {
        return m_proximityType;
    }

    public WmeProximityTokenType GetTokenType() {
        return m_tokenType;
    }

    private float m_noiseLevel;
    private float m_signalLevel;
    private float m_dopplerEst;
    private int   m_errorCorrectionCount;
    private int   m_parseTime;
    private String m_token;
    private WmeProximityType m_proximityType;
    private WmeProximityTokenType m_tokenType;
}
