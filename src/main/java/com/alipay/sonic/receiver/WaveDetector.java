/*
 * Receives bytes sent as audio tones. Recorded 16-bit samples are appended by onWaveRecorded into
 * a fixed buffer, and a background thread started by startDetect calls parseRecordedWave every 100
 * ms until data decodes or the timeout passes. Each 440-sample symbol is measured with Goertzel
 * filters at four high and four low frequencies, at two offsets 220 samples apart, giving a base-4
 * digit and a confidence margin per band and offset. Every 16 symbols, recent windows pass through
 * parseHexStr, getDataFromHexStr and getDataFromHexStr_Func, which look for an end flag and match
 * 24 bits of a Crc32.calCrc value. A match leaves bytes, length and format in shared fields, which
 * onDataGot converts for the SonicWaveNFC receive handler.
 */
package com.alipay.sonic.receiver;

import android.util.FloatMath;

import com.alipay.crypto.Crc32;
import com.alipay.sonicwavenfc.SonicWaveNFC;

import java.util.Date;

/**
 * The parse methods all write the same scratch fields and buffers, so only one parse may run at a
 * time.
 */
public class WaveDetector {
    public static final int RATE = 44100;
	/**
	 * 5e-3 s at 44100 Hz is 220.5 samples, truncated to 220; one symbol spans FIRSTFRAME_STEP of
	 * these frames, 440 samples.
	 */
	protected static final int FRAMESIZE = (int) (RATE * 5e-3);
	protected static final int FREQ_SERIES_LEN = 4;
    protected static final int CHECK_COEFF = 0;
	protected static final int MIN_SUBAMPLITUDE_DEF = 12;
	/**
	 * Two analysis offsets per symbol, 0 and FRAMESIZE samples in; each keeps its own symbol and
	 * margin arrays, and parseHexStr picks one offset per window.
	 */
	protected static final int FIRSTFRAME_STEP = 2;

    protected static final int NFC_DATA_HEXSTR_MAXSIZE = 64*4;
    protected static final int NFC_CRC_HEXSTR_SIZE = 12;
    protected static final int NFC_ENDFLAG_HEXSTR_SIZE = 4;

    /**
     * 12 check + 4 flag + 256 data symbols = 272, the longest frame (64 bytes at four symbols per
     * byte) and the limit on symbols parsed per session.
     */
    protected static final int NFC_TOTAL_HEXSTR_MAXSIZE = NFC_CRC_HEXSTR_SIZE + NFC_ENDFLAG_HEXSTR_SIZE + NFC_DATA_HEXSTR_MAXSIZE;
    /**
     * Room for the 272 symbols of 440 samples each plus the four symbols of look-ahead that
     * parseRecordedWave needs for the last one (271 × 440 + 1760), about 2.7 s of audio.
     */
    protected static final int NFC_RCDBUFFER_SIZE = 121000;

    /**
     * The four flag symbols after the check symbols give the payload length and output format;
     * getDataFromHexStr chooses which flags to search for from the window length.
     */
    protected static final String NFC_ENDFLAG_HEXSTR8 = "0212";
    protected static final String NFC_ENDFLAG_HEXSTR16 = "1212";
	protected static final String NFC_ENDFLAG_HEXSTR32 = "2212";
    protected static final String NFC_ENDFLAG_HEXSTR64 = "3212";
    protected static final String NFC_ENDFLAG_HEXSTR8_ALLHEXLW = "3200";
    protected static final String NFC_ENDFLAG_HEXSTR16_ALLHEXLW = "3211";
	protected static final String NFC_ENDFLAG_HEXSTR32_ALLHEXLW = "3222";
    protected static final String NFC_ENDFLAG_HEXSTR64_ALLHEXLW = "3233";
    protected static final String NFC_ENDFLAG_HEXSTR8_ALLHEXUP = "2300";
    protected static final String NFC_ENDFLAG_HEXSTR16_ALLHEXUP = "2311";
	protected static final String NFC_ENDFLAG_HEXSTR32_ALLHEXUP = "2322";
    protected static final String NFC_ENDFLAG_HEXSTR64_ALLHEXUP = "2333";
    protected static final String NFC_ENDFLAG_HEXSTR15_ALLCH64 = "0303";
    protected static final String NFC_ENDFLAG_HEXSTR24_ALLCH64 = "1313";
    /**
     * Stored in m_iTfrType on a match; onDataGot uses it to choose between trimmed raw bytes, two
     * hex characters per byte, and four table characters per three bytes.
     */
    protected static final int NFC_DATA_TFRTYPE_ORI = 0;
    protected static final int NFC_DATA_TFRTYPE_ALLHEXLW = 1;
    protected static final int NFC_DATA_TFRTYPE_ALLHEXUP = 2;
    protected static final int NFC_DATA_TFRTYPE_ALLCH64 = 3;
	/**
	 * Symbol alphabet: the index of the strongest of the four tones gives the character, and
	 * subtracting '0' gives its 2-bit value.
	 */
	protected static final String HEXSTRING = "0123";
	protected static final String NFC_DATA_ALLHEXLW = "0123456789abcdef";
	protected static final String NFC_DATA_ALLHEXUP = "0123456789ABCDEF";
	/**
	 * Lookup table for the 6-bit values of the ALLCH64 format; only indexes 0..63 are produced.
	 */
	protected static final String NFC_DATA_ALLCH64 = "0123456789abcdefghijklmnopqrstuvwxyz~!@#$%^&*()_+-`';:|/.<>?\\\"X ";

	/**
	 * Index i in either band is symbol i; high tones are 180 Hz apart, low tones 200 Hz apart.
	 */
	protected static final float[] FREQ_SERIES_WD_HF = {17560, 17740, 17920, 18100};
	protected static final float[] FREQ_SERIES_WD_LF = {1500, 1700, 1900, 2100};

	/**
	 * Goertzel coefficients 2cos(w) and 2sin(w) per tone, filled by the constructor; they are
	 * static, so every instance shares them.
	 */
	protected static final float[] REALW_ARR_HF = new float[FREQ_SERIES_LEN];
	protected static final float[] IMAGW_ARR_HF = new float[FREQ_SERIES_LEN];
	protected static final float[] REALW_ARR_LF = new float[FREQ_SERIES_LEN];
	protected static final float[] IMAGW_ARR_LF = new float[FREQ_SERIES_LEN];

    /**
     * Indexed [offset][symbol]: the margin between the strongest and second tone, and the one or
     * two candidate characters for that symbol.
     */
    protected float[][] m_arrSubAmp_HF = new float[FIRSTFRAME_STEP][NFC_TOTAL_HEXSTR_MAXSIZE];
    protected StringBuffer[][] m_arrStrArr_HF = new StringBuffer[FIRSTFRAME_STEP][NFC_TOTAL_HEXSTR_MAXSIZE];
    protected float[][] m_arrSubAmp_LF = new float[FIRSTFRAME_STEP][NFC_TOTAL_HEXSTR_MAXSIZE];
    protected StringBuffer[][] m_arrStrArr_LF = new StringBuffer[FIRSTFRAME_STEP][NFC_TOTAL_HEXSTR_MAXSIZE];

    /**
     * Filled by onWaveRecorded and read by parseRecordedWave; m_iRecordBufferLen counts valid
     * samples and is reset to 0 by startDetect, stopDetect and a parse that reaches 272 symbols.
     */
    protected short[] m_RecordBuffer = new short[NFC_RCDBUFFER_SIZE];
    protected int m_iRecordBufferLen;

    /**
     * 545 = 2 × 272 + 1, room for the longest window written twice by getDataFromHexStr.
     */
    protected StringBuffer mHexStrBuf = new StringBuffer(545);
    /**
     * Scratch copy of one window's chosen characters, edited in place by the retry loop in
     * parseHexStr.
     */
    char[] mArrHexCharFirst = new char[NFC_TOTAL_HEXSTR_MAXSIZE];

    /**
     * Symbols analysed so far in this session; symbol k starts at sample k × 440.
     */
    int m_iParsedHexCharTotal;
    /**
     * Decoded payload, overwritten by every decode attempt; it is meaningful only after a method
     * returns it non-null, together with m_iDataLen and m_iTfrType.
     */
    protected byte[] m_pData = new byte[64];
    protected int m_iDataLen;
    protected int m_iTfrType;

	/**
	 * Average margin a high-band window needs; m_dLastSubAmplitude and m_bLastExtraMode record the
	 * last window checked and whether it was the low band, and both go to the handler.
	 */
	protected float m_dMinSubAmplitude;
	protected float m_dLastSubAmplitude = 0f;
	protected boolean m_bLastExtraMode = false;

	protected WaveDetectThread m_WaveDetectThread = null;
	/**
	 * Timeout in ms and start time, compared by the thread against the wall clock.
	 */
	protected int m_iDetectTimeoutMs;
	protected long m_lStartDetectDTMs;

	protected static WaveDetector instance;

	/**
	 * Created on first call and reused afterward; the constructor is public, so other instances
	 * can exist and share the static coefficient arrays.
	 */
	public static WaveDetector getInstance() {
		if (instance == null) {
			instance = new WaveDetector();
		}

		return instance;
	}

	/**
	 * Computes coefficients for w = 2πf/44100: for 17560 Hz, w ≈ 2.502 rad, so REALW ≈ −1.60. The
	 * candidate buffers are preallocated so parsing reuses them instead of allocating per symbol.
	 */
	public WaveDetector() {
		m_dMinSubAmplitude = MIN_SUBAMPLITUDE_DEF;

		for(int i = 0; i < FREQ_SERIES_LEN; i++) {
			REALW_ARR_HF[i] = (float) (2 * Math.cos(2 * Math.PI * FREQ_SERIES_WD_HF[i] / RATE));
		}
		
		for(int i = 0; i < FREQ_SERIES_LEN; i++) {
			IMAGW_ARR_HF[i] = (float) (2 * Math.sin(2 * Math.PI * FREQ_SERIES_WD_HF[i] / RATE));
		}

		for(int i = 0; i < FREQ_SERIES_LEN; i++) {
			REALW_ARR_LF[i] = (float) (2 * Math.cos(2 * Math.PI * FREQ_SERIES_WD_LF[i] / RATE));
		}
		
		for(int i = 0; i < FREQ_SERIES_LEN; i++) {
			IMAGW_ARR_LF[i] = (float) (2 * Math.sin(2 * Math.PI * FREQ_SERIES_WD_LF[i] / RATE));
		}

		for(int s = 0; s < FIRSTFRAME_STEP; s++) {
            for(int j = 0; j < NFC_TOTAL_HEXSTR_MAXSIZE; j++) {
                m_arrStrArr_HF[s][j] = new StringBuffer(FREQ_SERIES_LEN);
                m_arrStrArr_LF[s][j] = new StringBuffer(FREQ_SERIES_LEN);
            }
        }
	}

	// Goertzel filter: amplitude of one frequency over a single frame
	protected float goertzelAmplitude(short[] samples, int offset, float realW, float imagW) {
		// Second-order recurrence y = x + 2cos(w)·d1 − d2 over FRAMESIZE samples from offset; the
		// caller must keep offset + 220 within samples.
		float d1 = 0f;
		float d2 = 0f;
		float y;
		float rR, rI;

		for(int i = offset; i < offset + FRAMESIZE; i++) {
            y = samples[i] + realW * d1 - d2;
			d2 = d1;
			d1 = y;
		}

		// Halving the coefficients gives cos(w)·d1 − d2 and sin(w)·d1, the real and imaginary
		// parts of the bin; dividing by the frame length makes frames comparable.
		rR = 0.5F * realW * d1 - d2;
		rI = 0.5F * imagW * d1;

        return  FloatMath.sqrt(rR * rR + rI * rI) / FRAMESIZE;
	}

    // Writes the strongest frequency symbol, and the second one too if it is close in amplitude
    protected StringBuffer ParseFrameAmp(float[] arrAmp, int[] iMax12, float[] dMaxAmp12, StringBuffer strbuf) {
        // The buffer for a slot is reused on each pass, so its old text is cleared first.
        strbuf.setLength(0);

        // iMax12 and dMaxAmp12 are outputs too: the caller reads dMaxAmp12 afterward to compute
        // the margin.
        iMax12[1] = -1;
        iMax12[0] = -1;
        dMaxAmp12[1] = 0f;
        dMaxAmp12[0] = 0f;

        for(int i = 0; i < FREQ_SERIES_LEN; i++) {
            // Strict > means ties go to the lower index, and an index is only set for an amplitude
            // above 0.
            if(arrAmp[i] > dMaxAmp12[0]) {
                dMaxAmp12[0] = arrAmp[i];
                iMax12[0] = i;
            }
        }

        for(int i = 0; i < FREQ_SERIES_LEN; i++) {
            if(arrAmp[i] > dMaxAmp12[1] && i != iMax12[0]) {
                dMaxAmp12[1] = arrAmp[i];
                iMax12[1] = i;
            }
        }

        // If every amplitude is 0 (or NaN), there is no winner; the slot becomes '0' and the
        // margin is 0.
        if(iMax12[0] == -1) {
            return strbuf.append('0');
        } else {
            strbuf.append(HEXSTRING.charAt(iMax12[0]));
        }

        // The runner-up is kept as an alternative when the winner is less than twice as strong:
        // {10, 6, 3, 1} gives "01", {10, 4, 3, 1} gives "0".
        if(dMaxAmp12[0] < dMaxAmp12[1] * 2 && iMax12[1] != -1) {
            strbuf.append(HEXSTRING.charAt(iMax12[1]));
        }

        return  strbuf;
    }

    /**
     * Scratch arrays shared by the ParseFrameAmp calls in parseRecordedWave.
     */
    protected int[] iMax12 = new int[]{-1, -1};
    protected float[] dMaxAmp12 = new float[]{0f, 0f};
    protected float[] arrAmp = new float[FREQ_SERIES_LEN];

	/**
	 * Analyses each complete symbol not yet parsed, then returns null to wait for more samples, or
	 * m_pData once a window decodes.
	 */
	protected byte[] parseRecordedWave(){
        while(true) {
            // Stops at 272 symbols, or when fewer than 4 × 440 = 1760 samples lie past the next
            // symbol's start. At 272 the counters reset, so recording restarts at the buffer's
            // start.
            if(m_iParsedHexCharTotal >= NFC_TOTAL_HEXSTR_MAXSIZE || m_iRecordBufferLen - m_iParsedHexCharTotal * FRAMESIZE * FIRSTFRAME_STEP < FRAMESIZE * FIRSTFRAME_STEP * 4) {
                if(m_iParsedHexCharTotal >= NFC_TOTAL_HEXSTR_MAXSIZE) {
                    m_iParsedHexCharTotal = 0;
                    m_iRecordBufferLen = 0;
                    m_iDataLen = 0;
                }

                return null;
            }

            for(int s = 0; s < FIRSTFRAME_STEP; s++) {
                int iStepOffset = s * FRAMESIZE;

                // An exception skips the rest of this offset's analysis for the symbol, and its
                // slots keep whatever they held.
                try {
                    for (int i = 0; i < FREQ_SERIES_LEN; i++) {
                        arrAmp[i] = goertzelAmplitude(m_RecordBuffer, m_iParsedHexCharTotal * FRAMESIZE * FIRSTFRAME_STEP + iStepOffset, REALW_ARR_HF[i], IMAGW_ARR_HF[i]);
                    }

                    ParseFrameAmp(arrAmp, iMax12, dMaxAmp12, m_arrStrArr_HF[s][m_iParsedHexCharTotal]);
                    // Margin for this symbol and offset, winner minus runner-up: {10, 6, 3, 1}
                    // gives 4.
                    m_arrSubAmp_HF[s][m_iParsedHexCharTotal] = (dMaxAmp12[0] - dMaxAmp12[1]);

                    for (int i = 0; i < FREQ_SERIES_LEN; i++) {
                        arrAmp[i] = goertzelAmplitude(m_RecordBuffer, m_iParsedHexCharTotal * FRAMESIZE * FIRSTFRAME_STEP + iStepOffset, REALW_ARR_LF[i], IMAGW_ARR_LF[i]);
                    }

                    ParseFrameAmp(arrAmp, iMax12, dMaxAmp12, m_arrStrArr_LF[s][m_iParsedHexCharTotal]);
                    m_arrSubAmp_LF[s][m_iParsedHexCharTotal] = (dMaxAmp12[0] - dMaxAmp12[1]);
                } catch(Exception e) {
                }
            }

            m_iParsedHexCharTotal++;

            // Windows are tried only at counts 16, 32, 48 and so on; below 16 the remainder is
            // negative and nonzero. iByteTotal is the most payload bytes the symbols so far could
            // hold.
            int mod = (m_iParsedHexCharTotal - NFC_CRC_HEXSTR_SIZE - NFC_ENDFLAG_HEXSTR_SIZE) % 16;
            int iByteTotal = (m_iParsedHexCharTotal - NFC_CRC_HEXSTR_SIZE - NFC_ENDFLAG_HEXSTR_SIZE) / 4;

            if (mod == 0) {
                int[] iLenArr = new int[]{8, 15, 16, 24, 32, 64};

                // For each length L that fits, the window is the latest 4L + 16 symbols, ending at
                // the current count. Count 48 gives iByteTotal 8, so L = 8 checks symbols 0..47; L
                // = 15 first fits at count 80. The high band is tried before the low band.
                for(int x = 0; x < iLenArr.length; x++) {
                    if(iByteTotal >= iLenArr[x]) {
                        if (parseHexStr((iByteTotal - iLenArr[x]) * 4, iLenArr[x] * 4 + NFC_CRC_HEXSTR_SIZE + NFC_ENDFLAG_HEXSTR_SIZE, m_arrSubAmp_HF, m_arrStrArr_HF) != null) {
                            return m_pData;
                        } else if(parseHexStr((iByteTotal - iLenArr[x]) * 4, iLenArr[x] * 4 + NFC_CRC_HEXSTR_SIZE + NFC_ENDFLAG_HEXSTR_SIZE, m_arrSubAmp_LF, m_arrStrArr_LF) != null) {
                            return m_pData;
                        }
                    }
                }
            }
        }
	}

    /**
     * Checks one band's window of iHexStrLen symbols starting at iFromParsedHexChar; returns
     * m_pData on a decode, or null.
     */
    public byte[] parseHexStr(int iFromParsedHexChar, int iHexStrLen, float[][] arrSubAmp, StringBuffer[][] arrStrArr) {
        int iStepBest = 0;
        float dSubAmpTotalMax = 0f;
        // The offset with the larger summed margin wins; ties and an all-zero sum keep offset 0.
        for(int s = 0; s < FIRSTFRAME_STEP; s++) {
            float dSubAmpTotalTemp = 0f;
            for(int i = 0; i < iHexStrLen; i++) {
                dSubAmpTotalTemp += arrSubAmp[s][iFromParsedHexChar + i];
            }

            if(dSubAmpTotalTemp > dSubAmpTotalMax) {
                dSubAmpTotalMax = dSubAmpTotalTemp;
                iStepBest = s;
            }
        }
		// Set even when the window is rejected, so the handler gets the values of the window that
		// decoded.
		m_dLastSubAmplitude = dSubAmpTotalMax / iHexStrLen;
		// The band is found by array identity: only the low-band margin array sets extra mode.
		m_bLastExtraMode = (m_arrSubAmp_LF == arrSubAmp);
		// The default 12 gives 12 for the high band and 60 for the low band, raised to 120; that
		// floor applies until m_dMinSubAmplitude exceeds 24.
		float dMinSubAmp = m_bLastExtraMode ? m_dMinSubAmplitude*5 : m_dMinSubAmplitude;
		if (m_bLastExtraMode && dMinSubAmp < 120) {
			dMinSubAmp = 120;
		}
		if (m_dLastSubAmplitude < dMinSubAmp) {
			return null;
		}

        // The first attempt uses each symbol's strongest tone.
        for (int i = 0; i < iHexStrLen; i++) {
            mArrHexCharFirst[i] = arrStrArr[iStepBest][iFromParsedHexChar + i].charAt(0);
        }

        if (getDataFromHexStr(mArrHexCharFirst, iHexStrLen) != null)
            return m_pData;

        // Retry with the second-best symbol at one position at a time
        for (int i = 0; i < iHexStrLen; i++) {
            // ParseFrameAmp keeps at most two candidates, so each position gets at most one
            // alternative while all others keep their first choice, giving at most 1 + iHexStrLen
            // decode attempts.
            char ch1 = mArrHexCharFirst[i];

            for (int x = 1; x < arrStrArr[iStepBest][iFromParsedHexChar + i].length(); x++) {
                mArrHexCharFirst[i] = arrStrArr[iStepBest][iFromParsedHexChar + i].charAt(x);

                if (getDataFromHexStr(mArrHexCharFirst, iHexStrLen) != null)
                    return m_pData;
            }

            // Restoring the first choice before moving on means only single-symbol errors are
            // corrected.
            mArrHexCharFirst[i] = ch1;
        }

        return null;
    }

    /**
     * Maps the window length to a payload length and end flags, then tries formats in a fixed
     * order.
     */
    protected byte[] getDataFromHexStr(char[] pHexStr, int iHexStrLen){
        // The symbols are appended twice so that a frame starting anywhere in the window can be found
        mHexStrBuf.setLength(0);
        mHexStrBuf.append(pHexStr, 0, iHexStrLen);
        mHexStrBuf.append(pHexStr, 0, iHexStrLen);

        String strEndFlag = null;
        String strEndFlag_AllHexLw = null;
        String strEndFlag_AllHexUp = null;
        String strEndFlag_AllCh64 = null;

        // (iHexStrLen − 16) / 4 is the payload length in bytes: 48 symbols give 8. Any value not
        // listed, 64 included, uses the 64-byte flags.
        switch((iHexStrLen - NFC_CRC_HEXSTR_SIZE - NFC_ENDFLAG_HEXSTR_SIZE)/4) {
            case 8:
                strEndFlag = NFC_ENDFLAG_HEXSTR8;
                strEndFlag_AllHexLw = NFC_ENDFLAG_HEXSTR8_ALLHEXLW;
                strEndFlag_AllHexUp = NFC_ENDFLAG_HEXSTR8_ALLHEXUP;
                m_iDataLen = 8;
                break;

            // 15 and 24 bytes are only tried as ALLCH64; 8, 16, 32 and 64 try lowercase hex,
            // uppercase hex, then raw.
            case 15:
                strEndFlag = null;
                strEndFlag_AllHexLw = null;
                strEndFlag_AllHexUp = null;
                strEndFlag_AllCh64 = NFC_ENDFLAG_HEXSTR15_ALLCH64;
                m_iDataLen = 15;
                break;

            case 16:
                strEndFlag = NFC_ENDFLAG_HEXSTR16;
                strEndFlag_AllHexLw = NFC_ENDFLAG_HEXSTR16_ALLHEXLW;
                strEndFlag_AllHexUp = NFC_ENDFLAG_HEXSTR16_ALLHEXUP;
                m_iDataLen = 16;
                break;

            case 24:
                strEndFlag = null;
                strEndFlag_AllHexLw = null;
                strEndFlag_AllHexUp = null;
                strEndFlag_AllCh64 = NFC_ENDFLAG_HEXSTR24_ALLCH64;
                m_iDataLen = 24;
                break;

            case 32:
                strEndFlag = NFC_ENDFLAG_HEXSTR32;
                strEndFlag_AllHexLw = NFC_ENDFLAG_HEXSTR32_ALLHEXLW;
                strEndFlag_AllHexUp = NFC_ENDFLAG_HEXSTR32_ALLHEXUP;
                m_iDataLen = 32;
                break;

            default:
                strEndFlag = NFC_ENDFLAG_HEXSTR64;
                strEndFlag_AllHexLw = NFC_ENDFLAG_HEXSTR64_ALLHEXLW;
                strEndFlag_AllHexUp = NFC_ENDFLAG_HEXSTR64_ALLHEXUP;
                m_iDataLen = 64;
                break;
        }

        byte[] pData = null;

        // The first format whose flag is found with a matching checksum sets m_iTfrType, so this
        // order decides between flags that match the same symbols.
        if(strEndFlag_AllHexLw != null) {
            pData = getDataFromHexStr_Func(pHexStr, iHexStrLen, strEndFlag_AllHexLw);

            if(pData != null) {
                m_iTfrType = NFC_DATA_TFRTYPE_ALLHEXLW;
                return pData;
            }
        }

        if(strEndFlag_AllHexUp != null) {
            pData = getDataFromHexStr_Func(pHexStr, iHexStrLen, strEndFlag_AllHexUp);

            if(pData != null) {
                m_iTfrType = NFC_DATA_TFRTYPE_ALLHEXUP;
                return pData;
            }
        }

        if(strEndFlag_AllCh64 != null) {
            pData = getDataFromHexStr_Func(pHexStr, iHexStrLen, strEndFlag_AllCh64);

            if(pData != null) {
                m_iTfrType = NFC_DATA_TFRTYPE_ALLCH64;
                return pData;
            }
        }

        if(strEndFlag != null) {
            pData = getDataFromHexStr_Func(pHexStr, iHexStrLen, strEndFlag);

            if(pData != null) {
                m_iTfrType = NFC_DATA_TFRTYPE_ORI;
                return pData;
            }
        }

        return null;
    }

    /**
     * Reads mHexStrBuf, not pHexStr, and relies on m_iDataLen, so getDataFromHexStr must set both
     * first.
     */
    protected byte[] getDataFromHexStr_Func(char[] pHexStr, int iHexStrLen, String strEndFlag){
        // Visits each occurrence of the flag in the doubled buffer; the loop's ++ moves past a
        // rejected hit so indexOf finds the next one.
        for(int iEndFlagPos = 0; iEndFlagPos < iHexStrLen * 2; iEndFlagPos++) {
            iEndFlagPos = mHexStrBuf.indexOf(strEndFlag, iEndFlagPos);

            if (iEndFlagPos == -1)
                break;

            // A flag needs the whole payload and the 12 check symbols before it, with at least one
            // symbol to spare. For 8 bytes in a 48-symbol window, a frame filling the window puts
            // its flag at 44, which fails; the copy at 92 passes, with its payload starting at 48.
            if (iEndFlagPos <= m_iDataLen * 4 + NFC_CRC_HEXSTR_SIZE)
                continue;

            int dataHexStrOffset = iEndFlagPos - m_iDataLen * 4 - NFC_CRC_HEXSTR_SIZE;
            int chkHexStrOffset = iEndFlagPos - NFC_CRC_HEXSTR_SIZE;

            // Four base-4 symbols make one byte
            for (int i = 0; i < m_iDataLen; i++) {
                // Each symbol gives 2 bits, first symbol most significant: "1023" gives 01 00 10
                // 11 = 0x4B.
                int i1 = HEXSTRING.indexOf(mHexStrBuf.charAt(dataHexStrOffset + i * 4));
                int i2 = HEXSTRING.indexOf(mHexStrBuf.charAt(dataHexStrOffset + i * 4 + 1));
                int i3 = HEXSTRING.indexOf(mHexStrBuf.charAt(dataHexStrOffset + i * 4 + 2));
                int i4 = HEXSTRING.indexOf(mHexStrBuf.charAt(dataHexStrOffset + i * 4 + 3));

                m_pData[i] = (byte) ((i1 << 6 | i2 << 4 | i3 << 2 | i4) & 0xFF);
            }

            // Computed over exactly m_iDataLen bytes, so leftover bytes from longer attempts do
            // not count.
            int chk = calCheckVal(m_pData, m_iDataLen);

            // The 12 check symbols carry bits 23..0 of the CRC
            if (mHexStrBuf.charAt(chkHexStrOffset + 0) - '0' != ((chk >>> 22) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 1) - '0' != ((chk >>> 20) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 2) - '0' != ((chk >>> 18) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 3) - '0' != ((chk >>> 16) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 4) - '0' != ((chk >>> 14) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 5) - '0' != ((chk >>> 12) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 6) - '0' != ((chk >>> 10) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 7) - '0' != ((chk >>> 8) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 8) - '0' != ((chk >>> 6) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 9) - '0' != ((chk >>> 4) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 10) - '0' != ((chk >>> 2) & 3)) {
                continue;
            }

            if (mHexStrBuf.charAt(chkHexStrOffset + 11) - '0' != ((chk) & 3)) {
                continue;
            }

            // m_pData now holds a payload whose checksum matched.
            return m_pData;
        }

        return null;
    }

    protected static int calCheckVal(byte[] data, int iDataLen) {
        return Crc32.calCrc(data, 0, iDataLen);
    }

	/**
	 * Appends as many samples as fit and returns false only when the buffer is already full;
	 * samples beyond the free space are dropped, and true is still returned.
	 */
	public boolean onWaveRecorded(short[] rcd, int len) {
        // The length is read once so the copy and the final check use the same start.
        int iRecordBufferLenTemp = m_iRecordBufferLen;

        int iLenInShort = NFC_RCDBUFFER_SIZE - iRecordBufferLenTemp;

        if(iLenInShort <= 0 )
            return false;

        if(iLenInShort > len )
            iLenInShort = len;

        System.arraycopy(rcd, 0, m_RecordBuffer, iRecordBufferLenTemp, iLenInShort);

        // If startDetect, stopDetect or a full parse reset the length during the copy, the length
        // is left as reset and the copied samples are not counted.
        if(iRecordBufferLenTemp == m_iRecordBufferLen)
            m_iRecordBufferLen += iLenInShort;

        return true;
	}

	public float getMinSubAmplitude() {
		return m_dMinSubAmplitude;
	}

	/**
	 * Sets the high-band margin needed; the low band needs five times this, and at least 120.
	 */
	public void setMinSubAmplitude(float dAmp) {
		m_dMinSubAmplitude = dAmp;
	}

	/**
	 * Discards recorded samples, restarts the timeout clock and creates the detection thread only
	 * on the first call; later calls just set it running again.
	 */
	public void startDetect(int iTimeoutSeconds) {
		m_iParsedHexCharTotal = 0;
		m_iRecordBufferLen = 0;
		m_iDetectTimeoutMs = iTimeoutSeconds * 1000;
		m_lStartDetectDTMs = new Date().getTime();

		if (m_WaveDetectThread == null) {
			m_WaveDetectThread = new WaveDetectThread();
			m_WaveDetectThread.start();
		}

		m_WaveDetectThread.setShouldRunning(true);
	}

	/**
	 * The thread notices the cleared flag on its next pass and stops the recorder itself.
	 */
	public void stopDetect() {
		m_iParsedHexCharTotal = 0;
		m_iRecordBufferLen = 0;

		if (m_WaveDetectThread != null) {
			m_WaveDetectThread.setShouldRunning(false);
		}
	}

	/**
	 * Runs forever once started; shouldRunning is read and written under this thread object's
	 * lock.
	 */
	protected class WaveDetectThread extends Thread {
		protected boolean shouldRunning = true;

		public synchronized boolean isShouldRunning() {
			return shouldRunning;
		}

		public synchronized void setShouldRunning(boolean shouldRunning) {
			this.shouldRunning = shouldRunning;
		}

		/**
		 * Converts m_pData by m_iTfrType and passes it to the receive handler with the last
		 * window's margin and band; without a handler nothing happens.
		 */
		protected void onDataGot() {
			if (SonicWaveNFC.getInstance().getReceiveDataHandler() == null) {
				return;
			}

			if (m_iTfrType == NFC_DATA_TFRTYPE_ORI) {
				// Leading zero bytes are dropped
				byte[] dataTrimed = new byte[64];
				int iTrimedDataLen = 0;

				// Once a nonzero byte is kept, later zeros are kept too: 00 00 41 00 gives 41 00,
				// length 2, and an all-zero payload gives length 0.
				for (int i = 0; i < m_iDataLen; i++) {
					if (m_pData[i] != 0 || iTrimedDataLen != 0) {
						dataTrimed[iTrimedDataLen] = m_pData[i];
						iTrimedDataLen++;
					}
				}

				SonicWaveNFC.getInstance().getReceiveDataHandler().onDataReceived(dataTrimed, iTrimedDataLen, m_bLastExtraMode, m_dLastSubAmplitude);
				return;
			}

			if (m_iTfrType == NFC_DATA_TFRTYPE_ALLHEXLW || m_iTfrType == NFC_DATA_TFRTYPE_ALLHEXUP) {
				// Each byte becomes two hex characters
				byte[] dataAllHex = new byte[NFC_DATA_HEXSTR_MAXSIZE];
				String strAllHexArr = m_iTfrType == NFC_DATA_TFRTYPE_ALLHEXLW ? NFC_DATA_ALLHEXLW : NFC_DATA_ALLHEXUP;
				int iAllHexLen = strAllHexArr.length();

				for (int i = 0; i < m_iDataLen; i++) {
					// High nibble first; a nibble is 0..15, inside the 16-character table, so 0x4B
					// gives "4b" or "4B".
					byte ch = (byte) ((m_pData[i] >>> 4) & 0xF);
					dataAllHex[i * 2] = (byte) (ch >= 0 && ch < iAllHexLen ? strAllHexArr.charAt(ch) : ch);

					ch = (byte) (m_pData[i] & 0xF);
					dataAllHex[i * 2 + 1] = (byte) (ch >= 0 && ch < iAllHexLen ? strAllHexArr.charAt(ch) : ch);
				}

				SonicWaveNFC.getInstance().getReceiveDataHandler().onDataReceived(dataAllHex, m_iDataLen * 2, m_bLastExtraMode, m_dLastSubAmplitude);
			}

			if (m_iTfrType == NFC_DATA_TFRTYPE_ALLCH64) {
				// Every 3 bytes carry four 6-bit characters; leading spaces are dropped
				byte[] dataAllCh64 = new byte[NFC_DATA_HEXSTR_MAXSIZE];
				String strAllCh64Arr = NFC_DATA_ALLCH64;
				int iAllCh64Len = strAllCh64Arr.length();
				int iTrimedDataLen = 0;

				// 15 bytes give 5 groups and 20 characters; 24 bytes give 8 groups and 32.
				for (int i = 0; i < m_iDataLen / 3; i++) {
					// Bytes b0 b1 b2 split into four 6-bit indexes, most significant first: b0's
					// top 6, b0's low 2 with b1's top 4, b1's low 4 with b2's top 2, then b2's low
					// 6.
					byte ch = (byte) ((m_pData[i * 3] >>> 2) & 0x3F);
					ch = (byte) (ch >= 0 && ch < iAllCh64Len ? strAllCh64Arr.charAt(ch) : ch);
					// Only leading spaces are skipped; a space after any kept character is kept.
					if (iTrimedDataLen > 0 || ch != ' ') {
						dataAllCh64[iTrimedDataLen++] = ch;
					}

					ch = (byte) (((m_pData[i * 3] << 4) | ((m_pData[i * 3 + 1] >>> 4) & 0xF)) & 0x3F);
					ch = (byte) (ch >= 0 && ch < iAllCh64Len ? strAllCh64Arr.charAt(ch) : ch);
					if (iTrimedDataLen > 0 || ch != ' ') {
						dataAllCh64[iTrimedDataLen++] = ch;
					}

					ch = (byte) ((((m_pData[i * 3 + 1] << 2) & 0x3F) | ((m_pData[i * 3 + 2] >>> 6) & 3)) & 0x3F);
					ch = (byte) (ch >= 0 && ch < iAllCh64Len ? strAllCh64Arr.charAt(ch) : ch);
					if (iTrimedDataLen > 0 || ch != ' ') {
						dataAllCh64[iTrimedDataLen++] = ch;
					}

					ch = (byte) (m_pData[i * 3 + 2] & 0x3F);
					ch = (byte) (ch >= 0 && ch < iAllCh64Len ? strAllCh64Arr.charAt(ch) : ch);
					if (iTrimedDataLen > 0 || ch != ' ') {
						dataAllCh64[iTrimedDataLen++] = ch;
					}
				}

				SonicWaveNFC.getInstance().getReceiveDataHandler().onDataReceived(dataAllCh64, iTrimedDataLen, m_bLastExtraMode, m_dLastSubAmplitude);
				return;
			}
		}

		/**
		 * Exceptions from the handler are swallowed so the thread keeps looping.
		 */
		protected void onReceiveDataTimeout() {
			try {
				if (SonicWaveNFC.getInstance().getReceiveDataHandler() != null) {
					SonicWaveNFC.getInstance().getReceiveDataHandler().onReceiveDataTimeout();
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			final int SLEEP_ELP_MS = 100;

			// The outer loop idles at 100 ms per pass; the inner loop runs one detection session
			// while shouldRunning is true.
			while (true) {
				try {
					Thread.sleep(SLEEP_ELP_MS);
				} catch (Exception e) {
				}

				boolean bRecordGotOrTimeout = false;

				// Each pass sleeps 100 ms, so samples that arrived meanwhile are parsed in one
				// batch.
				while (isShouldRunning()) {
					try {
						Thread.sleep(SLEEP_ELP_MS);
					} catch (Exception e) {
					}

					try {
						// Running is cleared and recording stopped before the handler is called;
						// the break ends this session.
						if (parseRecordedWave() != null) {
							bRecordGotOrTimeout = true;
							setShouldRunning(false);
							WaveRecorder.getInstance().stopRecord();
							onDataGot();
							break;
						}

						// The timeout counts from startDetect, including any time spent before
						// enough samples arrived.
						if (new Date().getTime() - m_lStartDetectDTMs > m_iDetectTimeoutMs) {
							bRecordGotOrTimeout = true;
							setShouldRunning(false);
							WaveRecorder.getInstance().stopRecord();
							onReceiveDataTimeout();
							break;
						}
					} catch (Exception e) {
					}
				}

				// Reached when stopDetect cleared the flag, and also on each idle pass where the
				// inner loop never ran, so stopRecord is called every 100 ms while idle.
				if (!bRecordGotOrTimeout) {
					setShouldRunning(false);
					WaveRecorder.getInstance().stopRecord();
				}
			}
		}
	}
}
