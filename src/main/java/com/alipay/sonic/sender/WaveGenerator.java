/*
 * Turns a byte payload into an audio signal. hexStrFromData picks a packing: raw bytes padded to
 * 8/16/32/64, hex text turned into the bytes it spells, or 64-symbol text packed four characters
 * into three bytes. It then spells the packed bytes, a 24-bit checksum and a 4-digit end flag as
 * base-4 digits, and each digit 0–3 selects one of four tone frequencies. getPCMBuffer repeats the
 * digit string as 440-sample tone frames into one shared 6-second 16-bit PCM buffer, either by
 * copying prebuilt frames or by reading samples from a DDS object, and can blend in a background
 * clip loaded from a resource, asset or file. Set the mode flags and load the clip before calling
 * getPCMBuffer, and use the returned buffer and length before the next call overwrites them.
 */
package com.alipay.sonic.sender;

import android.app.Activity;
import android.content.Context;
import android.util.FloatMath;
import android.util.Log;

import com.alipay.crypto.Crc32;

import java.io.FileInputStream;
import java.io.InputStream;

public class WaveGenerator
{
    //////////////////////////////////////////////////////////
    // 常量定义
    //////////////////////////////////////////////////////////
    protected static final int RATE = 44100;
    /**
     * One symbol lasts FRAMESIZE*2 = 440 samples (about 10 ms at RATE) and fills FRAMESIZE*4 = 880
     * bytes of 16-bit little-endian PCM. The tone tables, the silent frame and both PCM generators
     * all use these sizes.
     */
    protected static final int FRAMESIZE = 220;
    // data check defs
    protected static final int FREQ_SERIES_LEN = 4;
    protected static final int CHECK_COEFF = 0;
    /**
     * At most 256 / 4 = 64 payload bytes, since every byte becomes four base-4 digits. The
     * checksum field carries 24 bits as 12 digits and the end flag is 4 digits, so the longest
     * symbol string is 272 digits.
     */
    protected static final int NFC_DATA_HEXSTR_MAXSIZE = 64*4;
    protected static final int NFC_CRC_HEXSTR_SIZE = 4*3;
    protected static final int NFC_ENDFLAG_HEXSTR_SIZE = 4;
    protected static final int NFC_TOTAL_HEXSTR_MAXSIZE = NFC_DATA_HEXSTR_MAXSIZE + NFC_CRC_HEXSTR_SIZE + NFC_ENDFLAG_HEXSTR_SIZE;
    /**
     * Every end flag is written only with the digits 0–3, so each of its characters maps to a tone
     * just as the data digits do. The flag encodes the packed length and the packing that was
     * used.
     */
    protected static final String NFC_ENDFLAG_HEXSTR8  = "0212"; // 8字节数据，原始数据
    protected static final String NFC_ENDFLAG_HEXSTR16 = "1212"; // 16字节数据，原始数据
    protected static final String NFC_ENDFLAG_HEXSTR32 = "2212"; // 32字节数据，原始数据
    protected static final String NFC_ENDFLAG_HEXSTR64 = "3212"; // 64字节数据，原始数据
    protected static final String NFC_ENDFLAG_HEXSTR8_ALLHEXLW = "3200"; // 8字节Hex数据，小写abcdef
    protected static final String NFC_ENDFLAG_HEXSTR16_ALLHEXLW = "3211"; // 16字节Hex数据，小写abcdef
    protected static final String NFC_ENDFLAG_HEXSTR32_ALLHEXLW = "3222"; // 32字节Hex数据，小写abcdef
    protected static final String NFC_ENDFLAG_HEXSTR64_ALLHEXLW = "3233"; // 64字节Hex数据，小写abcdef
    protected static final String NFC_ENDFLAG_HEXSTR8_ALLHEXUP = "2300"; // 8字节Hex数据，大写ABCDEF
    protected static final String NFC_ENDFLAG_HEXSTR16_ALLHEXUP = "2311"; // 16字节Hex数据，大写ABCDEF
    protected static final String NFC_ENDFLAG_HEXSTR32_ALLHEXUP = "2322"; // 32字节Hex数据，大写ABCDEF
    protected static final String NFC_ENDFLAG_HEXSTR64_ALLHEXUP = "2333"; // 64字节Hex数据，大写ABCDEF
    protected static final String NFC_ENDFLAG_HEXSTR15_ALLCH64 = "0303"; // 15字节数据，allChars64（64个字符，6bit）（20个字符组合为15个字节）
    protected static final String NFC_ENDFLAG_HEXSTR24_ALLCH64 = "1313"; // 24字节数据，allChars64（64个字符，6bit）（32个字符组合为24个字节）
    /**
     * The transfer type chosen in hexStrFromData decides both how the payload is packed and which
     * end flag is appended.
     */
    protected static final int NFC_DATA_TFRTYPE_ORI      = 0; // 按原始数据传输
    protected static final int NFC_DATA_TFRTYPE_ALLHEXLW = 1; // 按allhex传输，0-9a-f（全小写）
    protected static final int NFC_DATA_TFRTYPE_ALLHEXUP = 2; // 按allhex传输，0-9A-F（全大写）
    protected static final int NFC_DATA_TFRTYPE_ALLCH64  = 3; // 按allChars64传输（64个字符，6bit）
    // 4频
    protected static final String HEXSTRING       = "0123";  
    /**
     * A character's index in this string, or in the uppercase one below, is its 4-bit value as
     * returned by getValOfHexChar.
     */
    protected static final String NFC_DATA_ALLHEXLW = "0123456789abcdef"; // allhex，0-9a-f（全小写）
    protected static final String NFC_DATA_ALLHEXUP = "0123456789ABCDEF"; // allhex，0-9A-F（全大写）
    /**
     * A character's index here is its 6-bit value (0–63). The trailing space, index 63, is used as
     * front padding, which is why isAllCh64 rejects spaces in the input.
     */
    protected static final String NFC_DATA_ALLCH64  = "0123456789abcdefghijklmnopqrstuvwxyz~!@#$%^&*()_+-`';:|/.<>?\\\"X "; // allChars64（64个字符，6bit）
    //音频混频
    protected static final int NFC_PLY_SECONDS_MAX = 6; // 播放时间不能超过此值
    /**
     * 6 * 44100 * 2 = 529200 bytes, which is 264600 mono 16-bit samples. Both generators size
     * their output so it never passes this length.
     */
    protected static final int NFC_PLYPCMBUFFER_SIZE = (NFC_PLY_SECONDS_MAX * RATE * 2);

    //////////////////////////////////////////////////////////
    // 变量定义
    //////////////////////////////////////////////////////////
    protected byte[][] m_SampleArr_HF = null;
    /**
     * Four rows, one per digit 0–3, each holding one 880-byte frame of that digit's tone. HF rows
     * use FREQ_SERIES_WG_HIGH; LF rows use FREQ_SERIES_WG_LOW at 0.3 of the amplitude.
     */
    protected byte[][] m_SampleArr_LF = null;
    /**
     * A new Java byte array starts at zero, so all 880 bytes of this frame are silence.
     */
    protected byte[] m_SampleArr_Empty = new byte[FRAMESIZE * 4]; // 空音频帧

    // 调制方式，false=高频；true=低频
    protected boolean m_bExtraMode = false;

    // 输出的PCM波形数据缓冲区
    protected byte[] m_PCMBuffer = new byte[NFC_PLYPCMBUFFER_SIZE];

    // 混入的背景音特征数据
    protected boolean m_bMixMode = false; // 是否混音
    /**
     * Data-chunk bytes of the background WAV, read as 16-bit little-endian samples. Null means
     * there is no clip, and mixBkSound then does nothing.
     */
    protected byte[] m_pBkSoundPCM = null; // 背景音
    /**
     * Length of m_pBkSoundPCM in bytes, not samples.
     */
    protected int m_iBkSoundPCMLen = 0; // 背景音PCM Buffer长度
    /**
     * Key of the last load attempt, such as "Res:" plus the id. A matching key short-circuits the
     * setters, even when that earlier attempt failed.
     */
    protected String m_strBkSoundFlag = ""; // 混入的波形标识

    /**
     * Same effect as setExtraMode. True selects the DDS generator with the low tone set in
     * getPCMBuffer.
     */
    public void setm_bExtraMode(boolean ExtraMode){
        m_bExtraMode = ExtraMode;
    }

    /**
     * Shared through getInstance, so every caller works on the same tables, flags and output
     * buffer.
     */
    protected static WaveGenerator instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards, so the tone
     * tables are built only once.
     */
    public static WaveGenerator getInstance(){
        if(instance==null){
            instance = new WaveGenerator();
        }
        return instance;
    }


    /**
     * Index i is the tone for digit i of the symbol string. The high tones are 180 Hz apart and
     * the low tones 200 Hz apart.
     */
    protected static final float[] FREQ_SERIES_WG_HIGH = { 17560.0F, 17740.0F, 17920.0F, 18100.0F }; // 四组频率
    protected static final float[] FREQ_SERIES_WG_LOW  = { 1500.0F, 1700.0F, 1900.0F, 2100.0F };

    /**
     * Builds all tone tables up front, so the copy-based generator does no arithmetic while
     * producing output.
     */
    protected WaveGenerator(){ // 不要在其他地方new WaveGenerator对象
        InitSampleArr_HF();
        InitSampleArr_LF();
        initSampleArr_Empty();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Sample 生成频率#0~#3的PCM数据（用于通过AudioTrack进行播放）
    ///////////////////////////////////////////////////////////////////////////
    protected void InitSampleArr_HF(){
        // Each frame is a sine at the row's frequency shaped by the parabola amp = b*j - a*j*j.
        // With these coefficients amp is 0 at j = 0, reaches about 32767 at j = 220 and falls back
        // to about 0 at j = 440. Each frame therefore fades in and out, adjacent frames meet near
        // zero, and the peak fits a signed 16-bit sample.
        m_SampleArr_HF = new byte[FREQ_SERIES_LEN][FRAMESIZE*4];
        int j;

        float a = 0.67700416F;
        float b = 297.8818F;
        float mult1;
        short wv;
        float amp;
        for (int i = 0; i < FREQ_SERIES_LEN; i++)
        {
            // Phase step per sample in radians. For 17560 Hz it is 2π*17560/44100 ≈ 2.50.
            mult1 = (float)((2 * Math.PI * FREQ_SERIES_WG_HIGH[i])/RATE);
            for (j = 0; j < FRAMESIZE * 2; j++)
            {
                amp = b * j-a * j * j;

                // The phase restarts at 0 in every frame because j counts from 0. The short cast
                // truncates toward zero.
                wv = (short)(amp * FloatMath.sin(mult1 * j));

                // Stored little-endian, low byte first, which is the order mixBkSound reads back.
                m_SampleArr_HF[i][j*2] = (byte)(wv&0xFF);   // 低字节（LSB）
                m_SampleArr_HF[i][j*2+1] = (byte)((wv>>8)&0xFF); // 高字节（MSB）
            }
        }
    }

    /**
     * Uses the same shaping as InitSampleArr_HF but with the low tone set. The extra 0.3 factor
     * brings the peak down to about 9830.
     */
    protected void InitSampleArr_LF(){
        m_SampleArr_LF = new byte[FREQ_SERIES_LEN][FRAMESIZE*4];
        int j;

        float a = 0.67700416F;
        float b = 297.8818F;
        float mult1;
        short wv;
        float amp;
        for (int i = 0; i < FREQ_SERIES_LEN; i++)
        {
            mult1 = (float)((2 * Math.PI * FREQ_SERIES_WG_LOW[i])/RATE);
            for (j = 0; j < FRAMESIZE * 2; j++)
            {
                amp = b * j-a * j * j;
                amp *= 0.3; // 降低发射功率
                wv = (short)(amp * FloatMath.sin(mult1 * j));

                m_SampleArr_LF[i][j*2] = (byte)(wv&0xFF);   // 低字节（LSB）
                m_SampleArr_LF[i][j*2+1] = (byte)((wv>>8)&0xFF); // 高字节（MSB）
            }
        }
    }

    /**
     * The array is already all zero from allocation, so the whole 880-byte frame is silence after
     * this runs.
     */
    protected void initSampleArr_Empty(){
        for(int j = 0; j < FRAMESIZE; j++){
            m_SampleArr_Empty[j*2] = 0;   // 低字节（LSB）
            m_SampleArr_Empty[j*2+1] = 0; // 高字节（MSB）
        }
    }

    /**
     * Maps a digit '0'–'3' to its prebuilt frame in the table chosen by m_bExtraMode; any other
     * character gives null. Symbol strings from hexStrFromData contain only these digits, so
     * getPCMBuffer_ArrCpy always gets a frame.
     */
    protected byte[] getSampleArr(char hexC){
        byte[] sampleArr = null;
        int iIndex = HEXSTRING.indexOf(hexC);
        if (iIndex >= 0)
        {
            if(m_bExtraMode==false){ //高频播放
                sampleArr = m_SampleArr_HF[iIndex];
            }
            else{ //低频播放
                sampleArr = m_SampleArr_LF[iIndex];
            }
        }
        return sampleArr;
    }


    ////////////////////////////////////////////////////////////////////////
    // 从data计算校验码
    ////////////////////////////////////////////////////////////////////////
    // calculate check value
    protected static int calCheckVal(byte[] data, int iDataLen)
    {
        // Delegates to Crc32.calCrc over the first iDataLen bytes. hexStrFromData sends only the
        // low 24 bits of the result.
        return Crc32.calCrc(data, 0, iDataLen);
    }

    ////////////////////////////////////////////////////////////////////////
    // 判断是否为字节数组数据是否都是Hex字符
    ////////////////////////////////////////////////////////////////////////
    protected boolean isAllHex(byte[] data, String strAllHex){
        // Checks the whole array (data.length), not a prefix, so padding bytes would count. An
        // empty array returns true.
        int iDataLen = data.length;
        for(int i=0; i<iDataLen; i++){
            if(getValOfHexChar(data[i], strAllHex)==-1){
                return false;
            }
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////
    // 获取Hex字符的数值（0-9a-fA-F），出错返回-1
    ////////////////////////////////////////////////////////////////////////
    protected byte getValOfHexChar(byte ch, String strAllHex){
        // Linear search. A byte of 0x80 or more is negative and never equals an ASCII character,
        // so it yields -1. For example, 'c' in the lowercase set gives 12.
        byte byVal = -1;
        int iAllHexLen = strAllHex.length();
        for(int j=0; j<iAllHexLen; j++){
            if(ch == strAllHex.charAt(j)){
                byVal = (byte)j;
                break;
            }
        }
        return byVal;
    }

    ////////////////////////////////////////////////////////////////////////
    // 判断字节数组数据是否都是AllCh64字符（不含空格）
    ////////////////////////////////////////////////////////////////////////
    protected boolean isAllCh64(byte[] data, int iDataLen){
        // Space (32) is rejected even though it is in the alphabet, because hexStrFromData fills
        // the front of this text with spaces before packing.
        for(int i=0; i<iDataLen; i++){
            if(data[i]==32){
                return false;
            }
            if(getValOfCh64(data[i]) == -1){
                return false;
            }
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////
    // 获取字符的数值（AllCh64_charset），出错返回-1
    ////////////////////////////////////////////////////////////////////////
    protected byte getValOfCh64(byte ch){
        // Returns the character's index (0–63) in NFC_DATA_ALLCH64, or -1 when it is absent. For
        // example, 'a' gives 10 and a space gives 63.
        byte byVal = -1;
        int iAllCh64Len = NFC_DATA_ALLCH64.length();
        for(int j=0; j<iAllCh64Len; j++){
            if(ch == NFC_DATA_ALLCH64.charAt(j)){
                byVal = (byte)j;
                break;
            }
        }
        return byVal;
    }

    ////////////////////////////////////////////////////////////////////////
    // 从字节数组得到Hex字符串
    ////////////////////////////////////////////////////////////////////////
    protected String hexStrFromData(byte[] data){
        // Builds the symbol string in three parts: packed payload, checksum, end flag. Empty input
        // or more than 64 bytes returns null, which both PCM generators turn into a null buffer
        // with length 0.
        int iDataLen = data.length;
        if(iDataLen<=0 || iDataLen>NFC_DATA_HEXSTR_MAXSIZE/4){
            return null;
        }
        // 检查Hex字符串传输类型
        int iTfrType = NFC_DATA_TFRTYPE_ORI;
        // Input of one of these even lengths that is entirely one case of hex text is sent as the
        // bytes it spells, halving its length: 16, 32 or 64 characters become 8, 16 or 32 bytes.
        // Lowercase is tried first, so digit-only text takes the lowercase type.
        if(iDataLen==16 || iDataLen==32 || iDataLen==64 || iDataLen==128){
            byte[] dataAllHex = new byte[NFC_DATA_HEXSTR_MAXSIZE];
            if(isAllHex(data, NFC_DATA_ALLHEXLW)){
                iTfrType = NFC_DATA_TFRTYPE_ALLHEXLW;
            }
            else if(isAllHex(data, NFC_DATA_ALLHEXUP)){
                iTfrType = NFC_DATA_TFRTYPE_ALLHEXUP;
            }
            if(iTfrType==NFC_DATA_TFRTYPE_ALLHEXLW || iTfrType==NFC_DATA_TFRTYPE_ALLHEXUP){
                // 去除字符Hex字符串，转换为数据Hex
                byte ch1, ch2;
                String strAllHex = (iTfrType==NFC_DATA_TFRTYPE_ALLHEXLW ? NFC_DATA_ALLHEXLW : NFC_DATA_ALLHEXUP);
                for(int i=0; i<iDataLen/2; i++){
                    ch1 = getValOfHexChar(data[i*2], strAllHex);
                    ch2 = getValOfHexChar(data[i*2+1], strAllHex);
                    // Two hex characters make one byte, high nibble first: "a7" gives (10<<4)|7 =
                    // 0xA7.
                    dataAllHex[i] = (byte)((ch1<<4 | ch2) & 0xFF);
                }
                // From here data is the 256-byte scratch array, and iDataLen counts its valid
                // bytes.
                data = dataAllHex;
                iDataLen = iDataLen/2; // 字节数减半
            }
        }
        // Text of 17 to 32 characters that was not hex, contains no spaces and uses only the
        // 64-symbol alphabet is packed at 6 bits per character. Text of exactly 16 such characters
        // stays raw.
        if(iTfrType == NFC_DATA_TFRTYPE_ORI
                && iDataLen>NFC_DATA_HEXSTR_MAXSIZE/4/4
                && iDataLen<=NFC_DATA_HEXSTR_MAXSIZE/4/2
                && isAllCh64(data, iDataLen)){
            // Char64
            iTfrType = NFC_DATA_TFRTYPE_ALLCH64;
            // 将数据前补空格至20或32个字符
            byte[] dataAllCh64 = new byte[NFC_DATA_HEXSTR_MAXSIZE];
            byte[] dataTemp = new byte[NFC_DATA_HEXSTR_MAXSIZE];
            for(int i=0; i<NFC_DATA_HEXSTR_MAXSIZE; i++){
                dataTemp[i] = (byte)32;
            }
            // Pads the front with spaces to 20 or 32 characters. For example, 18 characters become
            // 2 spaces plus the text and pack into 15 bytes; 25 characters become 7 spaces plus
            // the text and pack into 24 bytes.
            int lenTemp = (iDataLen<=20 ? 20 : 32);
            System.arraycopy(data, 0, dataTemp, lenTemp-iDataLen, iDataLen);
            for(int i=0; i<lenTemp/4; i++){
                byte ch1 = getValOfCh64(dataTemp[i*4]);
                byte ch2 = getValOfCh64(dataTemp[i*4+1]);
                byte ch3 = getValOfCh64(dataTemp[i*4+2]);
                byte ch4 = getValOfCh64(dataTemp[i*4+3]);
                // Four 6-bit values fill three bytes. The first byte takes all 6 bits of ch1 and
                // the top 2 of ch2; the second takes the low 4 of ch2 and the top 4 of ch3; the
                // third takes the low 2 of ch3 and all of ch4.
                dataAllCh64[i*3]   = (byte)((ch1<<2 | ( ch2>>>4 &0x03 )) & 0xFF);
                dataAllCh64[i*3+1] = (byte)((ch2<<4 | ( ch3>>>2 &0x0F )) & 0xFF);
                dataAllCh64[i*3+2] = (byte)((ch3<<6 | ( ch4     &0x3F )) & 0xFF);
            }
            data = dataAllCh64;
            iDataLen = lenTemp/4*3;  // 每4个字符组合为3个字节
        }
        // Raw bytes are right-aligned with leading zeros into the next size of 8, 16, 32 or 64;
        // for example, 5 bytes land at offsets 3–7 of an 8-byte block. The first test is not
        // chained to the rest, but once it sets the length to 8, none of the later ranges match.
        if(iTfrType == NFC_DATA_TFRTYPE_ORI){
            // 原始数据传输，将数据前补0至8、16、32或64字节
            byte[] dataTemp = new byte[NFC_DATA_HEXSTR_MAXSIZE/4];
            if(iDataLen>0 && iDataLen<=NFC_DATA_HEXSTR_MAXSIZE/4/4/2){
                System.arraycopy(data, 0, dataTemp, NFC_DATA_HEXSTR_MAXSIZE/4/4/2-iDataLen, iDataLen);
                iDataLen = NFC_DATA_HEXSTR_MAXSIZE/4/4/2;
            }
            if(iDataLen>NFC_DATA_HEXSTR_MAXSIZE/4/4/2 && iDataLen<=NFC_DATA_HEXSTR_MAXSIZE/4/4){
                System.arraycopy(data, 0, dataTemp, NFC_DATA_HEXSTR_MAXSIZE/4/4-iDataLen, iDataLen);
                iDataLen = NFC_DATA_HEXSTR_MAXSIZE/4/4;
            }
            else if(iDataLen>NFC_DATA_HEXSTR_MAXSIZE/4/4 && iDataLen<=NFC_DATA_HEXSTR_MAXSIZE/4/2){
                System.arraycopy(data, 0, dataTemp, NFC_DATA_HEXSTR_MAXSIZE/4/2-iDataLen, iDataLen);
                iDataLen = NFC_DATA_HEXSTR_MAXSIZE/4/2;
            }
            else if(iDataLen>NFC_DATA_HEXSTR_MAXSIZE/4/2 && iDataLen<=NFC_DATA_HEXSTR_MAXSIZE/4){
                System.arraycopy(data, 0, dataTemp, NFC_DATA_HEXSTR_MAXSIZE/4-iDataLen, iDataLen);
                iDataLen = NFC_DATA_HEXSTR_MAXSIZE/4;
            }
            data = dataTemp;
        }
        // Capacity covers the longest string: 256 data digits, 12 checksum digits and 4 flag
        // digits.
        StringBuffer strBuffer = new StringBuffer(1+NFC_DATA_HEXSTR_MAXSIZE+NFC_CRC_HEXSTR_SIZE+NFC_ENDFLAG_HEXSTR_SIZE);
        // 2、追加数据
        for(int i=0; i < iDataLen; i++){
            // Each byte becomes four base-4 digits, most significant pair first. For example, 0xB4
            // = 10 11 01 00 in binary gives "2310".
            strBuffer.append(String.format("%X%X%X%X", (data[i]>>>6)&3, (data[i]>>>4)&3, (data[i]>>>2)&3, data[i]&3));
        }
        // 3、添加校验码
        int chk = calCheckVal(data, iDataLen);
        // Only bits 23..0 of the checksum are sent, two bits per digit, high bits first.
        strBuffer.append(String.format("%X%X%X%X%X%X%X%X%X%X%X%X", (chk>>>22)&3, (chk>>>20)&3, (chk>>>18)&3, (chk>>>16)&3
                , (chk>>>14)&3, (chk>>>12)&3, (chk>>>10)&3, (chk>>>8)&3
                , (chk>>>6)&3, (chk>>>4)&3, (chk>>>2)&3, chk&3));
        // 4、添加结束标志
        if(iDataLen==8){
            switch (iTfrType){
                case NFC_DATA_TFRTYPE_ORI:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR8);
                    break;
                case NFC_DATA_TFRTYPE_ALLHEXLW:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR8_ALLHEXLW);
                    break;
                case NFC_DATA_TFRTYPE_ALLHEXUP:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR8_ALLHEXUP);
                    break;
            }
        }
        else if(iDataLen==16){
            switch (iTfrType) {
                case NFC_DATA_TFRTYPE_ORI:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR16);
                    break;
                case NFC_DATA_TFRTYPE_ALLHEXLW:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR16_ALLHEXLW);
                    break;
                case NFC_DATA_TFRTYPE_ALLHEXUP:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR16_ALLHEXUP);
                    break;
            }
        }
        else if(iDataLen==15){
            // Char64
            strBuffer.append(NFC_ENDFLAG_HEXSTR15_ALLCH64);
        }
        else if(iDataLen==24){
            // Char64
            strBuffer.append(NFC_ENDFLAG_HEXSTR24_ALLCH64);
        }
        else if(iDataLen==32){
            switch (iTfrType) {
                case NFC_DATA_TFRTYPE_ORI:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR32);
                    break;
                case NFC_DATA_TFRTYPE_ALLHEXLW:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR32_ALLHEXLW);
                    break;
                case NFC_DATA_TFRTYPE_ALLHEXUP:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR32_ALLHEXUP);
                    break;
            }
        }
        else if(iDataLen==64){
            switch (iTfrType) {
                case NFC_DATA_TFRTYPE_ORI:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR64);
                    break;
                case NFC_DATA_TFRTYPE_ALLHEXLW:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR64_ALLHEXLW);
                    break;
                case NFC_DATA_TFRTYPE_ALLHEXUP:
                    strBuffer.append(NFC_ENDFLAG_HEXSTR64_ALLHEXUP);
                    break;
            }
        }
        return strBuffer.toString();
    }

    ////////////////////////////////////////////////////////////////////////
    // 生成PCMBuffer
    ////////////////////////////////////////////////////////////////////////
    public void setExtraMode(boolean bExtraMode){
        m_bExtraMode = bExtraMode;
    }

    public boolean isExtraMode(){
        return m_bExtraMode;
    }

    /**
     * 是否混音
     *
     * @param bMixMode
     */
    public void setMixMode(boolean bMixMode){
        // Read only by getPCMBuffer, and only when m_bExtraMode is false.
        m_bMixMode = bMixMode;
    }

    /**
     * Returns the shared m_PCMBuffer, or null on failure, and stores the number of valid bytes in
     * pPCMLen[0]. Extra mode synthesizes through DDS with the low tones. Otherwise prebuilt
     * high-tone frames are copied and, if mixing is on, the clip is blended into m_PCMBuffer in
     * place using the caller's iTimeSeconds.
     */
    public byte[] getPCMBuffer(byte[] data, int[] pPCMLen, int iTimeSeconds){
        byte[] pcm = null;
        if (m_bExtraMode)
        {
            pcm = getPCMBuffer_DDS(data, pPCMLen, iTimeSeconds);
        }
        else{
            pcm = getPCMBuffer_ArrCpy(data, pPCMLen, iTimeSeconds);
            if (m_bMixMode) {
                mixBkSound(iTimeSeconds); // 混入背景音
            }
        }
        return pcm;
    }

    public byte[] getPCMBuffer_DDS(byte[] data, int[] pPCMLen, int iTimeSeconds){
        // Cleared first, so every early null return also reports a length of 0.
        pPCMLen[0] = 0;

        if(iTimeSeconds<=0){
            return null;
        }

        String strHex = hexStrFromData(data);
        if(strHex==null){
            return null;
        }
        Log.d("SonicWaveNFC", "strHex=" + strHex);
        // 生成指定时长的缓冲区PCM波形
        if (iTimeSeconds > NFC_PLY_SECONDS_MAX) {
            iTimeSeconds = NFC_PLY_SECONDS_MAX;
        }
        int iHexStrTotal = strHex.length();
        // Counts the whole repetitions of the symbol string that fit the time. For example, 48
        // digits in 6 s give 264600 / (48*440) = 12; 272 digits in 1 s give 0, which returns null.
        int iRepeatTimes = (iTimeSeconds * RATE) / (iHexStrTotal * FRAMESIZE * 2);
        if(iRepeatTimes<=0){
            return null;
        }

        int wv;
        DDS dds = new DDS();
        float[] freqArr;
        // Through getPCMBuffer this method runs only in extra mode, so it uses the low set there.
        // A direct call with the flag off uses the high set.
        if (m_bExtraMode)
        {
            freqArr = FREQ_SERIES_WG_LOW;
        }
        else{
            freqArr = FREQ_SERIES_WG_HIGH;
        }
        int iIndex;

        boolean bEmpty;
        for(int tm=0; tm<iRepeatTimes; tm++){
            // In extra mode the last third of the repetitions is silence. With 12 repetitions,
            // rounds 8 to 11 are all zero samples.
            if(m_bExtraMode == true && tm >= iRepeatTimes*2/3){
                bEmpty = true;
            }
            else{
                bEmpty = false;
            }
            for(int i=0; i<iHexStrTotal; i++){
                iIndex = HEXSTRING.indexOf(strHex.charAt(i));
                // The frequency is set once per digit and truncated to whole hertz. Then 440
                // samples are taken from dds.Read() for that digit.
                dds.SetFreq((int)freqArr[iIndex]);
                for(int j = 0; j < FRAMESIZE * 2; j++)
                {
                    if (bEmpty)
                    {
                        wv = 0;
                    }
                    else
                    {
                        wv = dds.Read();
                    }
                    m_PCMBuffer[pPCMLen[0]+j*2] = (byte)(wv&0xFF);   // 低字节（LSB）
                    m_PCMBuffer[pPCMLen[0]+j*2+1] = (byte)((wv>>8)&0xFF); // 高字节（MSB）
                }
                // Advances by one 880-byte frame per digit. The running length is also the write
                // offset for the next frame.
                pPCMLen[0] += FRAMESIZE * 4;
            }
        }
        return m_PCMBuffer;
    }


    public byte[] getPCMBuffer_ArrCpy(byte[] data, int[] pPCMLen, int iTimeSeconds){
        pPCMLen[0] = 0;

        if(iTimeSeconds<=0){
            return null;
        }

        String strHex = hexStrFromData(data);
        if(strHex==null){
            return null;
        }
        Log.d("SonicWaveNFC", "strHex=" + strHex);
        // 生成指定时长的缓冲区PCM波形

        iTimeSeconds=NFC_PLY_SECONDS_MAX;//播放时间固定为最大值
        // iTimeSeconds has been forced to 6, so the caller's value only matters for the positive
        // check above. A 48-digit string gives 12 repetitions.
        int iHexStrTotal = strHex.length();
        int iRepeatTimes = (iTimeSeconds * RATE) / (iHexStrTotal * FRAMESIZE * 2);
        if(iRepeatTimes<=0){
            return null;
        }

        byte[] sampleArr;
        for(int tm=0; tm<iRepeatTimes; tm++){
            for(int i=0; i<iHexStrTotal; i++){
                // Silent frames fill the last quarter of the repetitions when extra mode is on.
                // Through getPCMBuffer this method only runs with that flag off, so every frame
                // there is a tone.
                if(m_bExtraMode==true && tm>=iRepeatTimes*3/4){
                    sampleArr = m_SampleArr_Empty;
                }
                else{
                    sampleArr = getSampleArr(strHex.charAt(i));
                }
                // Copies one whole prebuilt frame per digit.
                System.arraycopy(sampleArr, 0, m_PCMBuffer, pPCMLen[0], FRAMESIZE * 4);
                pPCMLen[0] += FRAMESIZE * 4;
            }
        }

        return m_PCMBuffer;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////
    // 设置 混入的背景音（Res）
    ////////////////////////////////////////////////////////////////////////
    public boolean setBkSoundWave4MixFromRes(Activity activity, int id){
        boolean bRet = false;
        String flag = String.format("Res:%d", id);
        // A key equal to the last attempt returns that attempt's outcome, true only while a clip
        // is held, without reading the resource again.
        if(flag.equalsIgnoreCase(m_strBkSoundFlag)){
            if(m_pBkSoundPCM!=null)
                return true;
            else
                return false;
        }
        // The key is stored before loading, so a failed load is not retried. A later call with the
        // same key (compared case-insensitively) returns false at once. The old clip is dropped too,
        // so a failed load leaves mixing off.
        m_strBkSoundFlag = flag;
        m_pBkSoundPCM = null;

        // This stream is closed inside setBkSoundWave4MixFromStream, but only when its read
        // finishes without an exception.
        InputStream in = activity.getResources().openRawResource(id);
        if(in!=null){
            bRet = setBkSoundWave4MixFromStream(in);
        }
        return bRet;
    }

    ////////////////////////////////////////////////////////////////////////
    // 设置 混入的背景音（Assets）
    ////////////////////////////////////////////////////////////////////////
    public boolean setBkSoundWave4MixFromAsset(Context context, String assetFileName){
        boolean bRet = false;
        String flag = String.format("Asset:%s", assetFileName);
        // Same caching as the resource loader, keyed on "Asset:" plus the name and compared
        // exactly.
        if(flag.equals(m_strBkSoundFlag)){
            if(m_pBkSoundPCM!=null)
                return true;
            else
                return false;
        }
        m_strBkSoundFlag = flag;
        m_pBkSoundPCM = null;

        InputStream in = null;
        // Any failure to open or read is caught and reported as false. The key is already stored,
        // so a later call with the same name does not retry.
        try{
            in = context.getResources().getAssets().open(assetFileName);
            if(in!=null){
                bRet = setBkSoundWave4MixFromStream(in);
            }
        }
        catch (Exception ex){
            // do nothing
        }
        finally{
            if(in!=null){
                try{in.close();}
                catch (Exception ex){}
            }
        }
        return bRet;
    }

    ////////////////////////////////////////////////////////////////////////
    // 设置 混入的背景音（File）
    ////////////////////////////////////////////////////////////////////////
    public boolean setBkSoundWave4MixFromFile(String fileName){
        boolean bRet = false;
        String flag = String.format("File:%s", fileName);
        if(flag.equals(m_strBkSoundFlag)){
            if(m_pBkSoundPCM!=null)
                return true;
            else
                return false;
        }
        m_strBkSoundFlag = flag;
        m_pBkSoundPCM = null;

        try{
            // An open failure, such as a missing file, lands in the catch below and returns false.
            FileInputStream in = new FileInputStream(fileName);
            if(in!=null){
                bRet = setBkSoundWave4MixFromStream(in);
            }
        }
        catch(Exception ex){
            // do nothing
        }
        return bRet;
    }

    /**
     * Reads the stream once into an array sized by available() and passes on the count actually
     * read. An end-of-stream read returns -1, which setBkSoundWave4Mix rejects. An exception
     * leaves the result false and skips the close call.
     */
    protected boolean setBkSoundWave4MixFromStream(final InputStream in){
        boolean bRet = false;
        try {
            int iWavLen = in.available();
            byte[] pWav = new byte[iWavLen];
            iWavLen = in.read(pWav);
            bRet = setBkSoundWave4Mix(pWav, iWavLen);
            in.close(); //最后一定要关闭资源文件
        } catch (Exception e) {
            // do nothing
        }
        return bRet;
    }

    //////////////////////////////////////////////////////////
    // 获取Wav文件中的数据部分PCM Buffer
    //////////////////////////////////////////////////////////
    protected boolean setBkSoundWave4Mix(byte[] pWav, int iWavLen)
    {
        // Clears the previous clip first, so any failure below leaves no clip and mixBkSound does
        // nothing.
        if(m_pBkSoundPCM!=null){
            m_pBkSoundPCM = null;
        }
        m_iBkSoundPCMLen = 0;
        if(pWav==null || iWavLen<=0){
            return false;
        }

        char[] pDataFlag = { 'd', 'a', 't', 'a' };
        int dwSize, iDataFlagLen = 4;
        // Scans for the ASCII tag "data" followed by a 4-byte little-endian size; the loop bound
        // keeps that size field inside the array. No other header fields are read, so the clip is
        // taken to share the generator's sample format.
        for (int i = 0; i < iWavLen - iDataFlagLen - 4; i++) {
            if (pWav[i] == pDataFlag[0] && pWav[i + 1] == pDataFlag[1]
                    && pWav[i + 2] == pDataFlag[2]
                    && pWav[i + 3] == pDataFlag[3]) {
                // Little-endian size: bytes 10 27 00 00 give 0x2710 = 10000. A top byte of 0x80 or
                // more makes the value negative, which the check below rejects.
                dwSize = ((pWav[i + iDataFlagLen] & 0xFF))
                        | ((pWav[i + iDataFlagLen + 1] & 0xFF) << 8)
                        | ((pWav[i + iDataFlagLen + 2] & 0xFF) << 16)
                        | ((pWav[i + iDataFlagLen + 3] & 0xFF) << 24);
                // 长度无效时继续查找下一个"data"标志
                if(dwSize>0 && dwSize<=iWavLen-i-iDataFlagLen-4){
                    // Accepts a size that fits in the bytes after the size field. For example, a
                    // tag at offset 36 in a 1000-byte file allows up to 1000 - 36 - 8 = 956 bytes,
                    // starting at offset 44.
                    m_iBkSoundPCMLen = dwSize;
                    m_pBkSoundPCM = new byte[dwSize];
                    System.arraycopy(pWav, i+iDataFlagLen+4, m_pBkSoundPCM, 0, dwSize);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Blends the clip into m_PCMBuffer in place as 2/3 signal plus 1/3 clip, laying whole copies
     * of the clip back to back from offset 0. The number of copies is the smaller of how many fit
     * the 529200-byte buffer and how many fit iTimeSeconds, capped at 6 s; partial copies are not
     * mixed.
     */
    protected boolean mixBkSound(int iTimeSeconds){
        if(m_pBkSoundPCM==null || m_iBkSoundPCMLen<=0){
            return false;
        }
        // 音频混频功能实现
        short wv1, wv2, wv;
        int count = 0;
        int iRepeatTimes1 = NFC_PLYPCMBUFFER_SIZE/m_iBkSoundPCMLen;
        iTimeSeconds = (iTimeSeconds < NFC_PLY_SECONDS_MAX ? iTimeSeconds : NFC_PLY_SECONDS_MAX);
        // Example: an 88200-byte (1 s) clip with iTimeSeconds 2 gives min(529200/88200 = 6,
        // 88200/44100 = 2) = 2 copies, covering the first 176400 bytes.
        int iRepeatTimes2 = (iTimeSeconds*RATE)/(m_iBkSoundPCMLen/2);
        int iRepeatTimes = (iRepeatTimes1 < iRepeatTimes2 ? iRepeatTimes1 : iRepeatTimes2);
        for(int tm=0; tm<iRepeatTimes; tm++) {
            for (int i = 0; i < m_iBkSoundPCMLen / 2; i++) {
                // Rebuilds signed 16-bit samples from little-endian byte pairs at the same sample
                // offset in the buffer and in the clip.
                wv1 = (short) (((m_PCMBuffer[tm * m_iBkSoundPCMLen + i * 2] & 0xFF) | (m_PCMBuffer[tm * m_iBkSoundPCMLen + i * 2 + 1] & 0xFF) << 8) & 0xFFFF);
                wv2 = (short) (((m_pBkSoundPCM[i * 2] & 0xFF) | (m_pBkSoundPCM[i * 2 + 1] & 0xFF) << 8) & 0xFFFF);
                // Dividing before summing keeps full-scale input in range: 32767/3*2 + 32767/3 =
                // 21844 + 10922 = 32766. For example, wv1 = 30000 and wv2 = -9000 give 20000 -
                // 3000 = 17000.
                wv = (short) (wv1/3*2+wv2/3);
                m_PCMBuffer[tm * m_iBkSoundPCMLen + i * 2] = (byte) (wv & 0xFF);   // 低字节（LSB）
                m_PCMBuffer[tm * m_iBkSoundPCMLen + i * 2 + 1] = (byte) ((wv >> 8) & 0xFF); // 高字节（MSB）
                // count tracks mixed bytes, so count/2 is the first sample the loop below handles.
                count += 2;
            }
        }
        // 处理剩下未混频的部分
        for(int i=count/2; i<NFC_PLYPCMBUFFER_SIZE/2;i++){
            // Samples past the mixed region get the same 2/3 scaling, so the tone level stays even
            // across the buffer. This runs to the end of the buffer, including bytes past the
            // length the generator reported.
            wv1 = (short) (((m_PCMBuffer[i*2] & 0xFF) | (m_PCMBuffer[i*2 + 1] & 0xFF) << 8) & 0xFFFF);
            wv = (short)(wv1/3*2);
            m_PCMBuffer[i*2] = (byte)(wv&0xFF);   // 低字节（LSB）
            m_PCMBuffer[i*2+1] = (byte)((wv>>8)&0xFF); // 高字节（MSB）
        }
        return true;
    }
}
