/*
 * Static helpers that convert between text, hex digits, bit strings and bytes, and pack room
 * numbers, room names and passwords into fixed-width byte layouts and back. The hex helpers build
 * on each other: hexStringToByte expands hex with hexStringToBinary and reads each 8-bit group
 * with binaryToAlgorism, hexStringToString and AsciiStringToString decode fixed-width chunks with
 * hexStringToAlgorism, and algorismToHEXString pads through patchHexString. Room helpers come in
 * encode/decode pairs that reverse byte order or set a flag bit going out and undo it coming back,
 * such as roomNum2Ascii with asciiRoomToString and roomNum2GBK_B with gbkRoomToString. There are
 * no fields, so no state is shared between calls.
 */
package com.mivovik.handmachine.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * 给字符串加上双引号（已加则原样返回）
     */
    public static String convertToQuotedString(String server) {
        // Null and empty both give "", since TextUtils.isEmpty is true for either.
        if (TextUtils.isEmpty(server)) {
            return "";
        }
        int lastPos = server.length() - 1;
        // A lone "\"" counts as both first and last quote, so it is returned unchanged rather than
        // wrapped.
        if (lastPos < 0 || (server.charAt(0) == '"' && server.charAt(lastPos) == '"')) {
            return server;
        }
        return "\"" + server + "\"";
    }

    /**
     * 判断输入的字符串是否为IP
     *
     * @param ip
     * @return
     */
    public static boolean isIP(String ip) {
        boolean isIp = false;

        if (ip.length() < 7 || ip.length() > 15 || "".equals(ip)) {

            return isIp;
        }
        /**
         * 判断IP格式和范围 0-255
         */
        String firstRange = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])";
        String range = "(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])";
        String regex = firstRange + "(\\." + range + "){3}";
        Pattern pat = Pattern.compile(regex);
        Matcher mat = pat.matcher(ip);
        isIp = mat.matches();
        return isIp;
    }

    /**
     * 判断是不是包含中文
     */
    public static boolean isHaveChinese(String strName) {
        boolean result = false;
        char[] cTemp = strName.toCharArray();

        // Each char is encoded on its own and the scan returns at the first hit, so an empty
        // string gives false.
        for (int i = 0; i < cTemp.length; i++) {
            String strTemp = "" + cTemp[i];
            byte[] b = strTemp.getBytes(Charset.forName("GBK"));
            // A char counts only if GBK encodes it as exactly two bytes, with lead byte 129..254
            // and trail byte 64..254.
            if (b.length == 2) {
                int[] iChar = { (b[0]) & 0xff, (b[1]) & 0xff };
                if (iChar[0] >= 129 && iChar[0] <= 254 && iChar[1] >= 64
                        && iChar[1] <= 254) {
                    return true;
                }
            }
        }

        return result;
    }

    /**
     * 将int型转换成3位数字（0-999）
     *
     * @return
     */
    public static String intTo3Place(int value) {
        // Out-of-range values give "000", the same as 0; 7 gives "007" and 42 gives "042".
        if (value > 999 || value < 0) {
            return "000";
        } else if (value < 10) {
            return "00" + value;

        } else if (value >= 10 && value < 100) {
            return "0" + value;
        } else {
            return "" + value;
        }
    }

    /**
     * 将字符串转化成对应的ASCII字符串
     *
     * @param value 数值
     */
    public static String StringToAsciiString(String value) {
        String strResult = "";
        int tmpInt = 0;

        for (int i = 0; i < value.length(); i++) { // 将每个字符转化为Ascii数值
            // Each char code is appended as hex with lowercase digits and no padding, so "A1"
            // gives "4131" but a tab (9) gives the single digit "9".
            tmpInt = value.charAt(i);
            strResult = strResult + Integer.toHexString(tmpInt);
        }
        return strResult;
    }

    /**
     * 将16进制的字符串转换成字符串
     *
     * @param value
     * @param bit   个16进制字符表示一个ASCII
     * @return
     */
    public static String hexStringToString(String value, int bit) {
        String strResult = "";

        // The input is cut into value.length()/bit chunks of bit hex digits each and any partial
        // tail is dropped: "41424" with bit 2 gives "AB".
        for (int i = 0; i < value.length() / bit; i++) {
            strResult += (char) (hexStringToAlgorism(value.substring(i * bit, (i + 1) * bit)));
        }
        return strResult;
    }

    /**
     * 十六进制转换成十进制
     *
     * @param value
     * @return
     */
    public static int hexStringToAlgorism(String value) {
        String strTmp = value.toUpperCase();
        int iResult = 0;
        int tmp = strTmp.length();

        // Digits are read right to left and weighted by 16 to the power of their distance from the
        // end: "1F" gives 15*1 + 1*16 = 31; an empty string gives 0.
        for (int i = strTmp.length(); i > 0; i--) {
            tmp = strTmp.charAt(i - 1);

            if (tmp >= 48 && tmp <= 57) {
                tmp = tmp - 48; // '0'
            } else {
                // After upper-casing, subtracting 55 maps 'A'..'F' to 10..15.
                tmp = tmp - 55; // 'A'
            }
            iResult += tmp * Math.pow(16, strTmp.length() - i);
        }

        return iResult;
    }

    /**
     * 将十六进制串转换成二进制串
     *
     * @param value
     * @return
     */
    public static String hexStringToBinary(String value) {
        String strTmp = value.toUpperCase();
        String strResult = "";
        // Each hex digit becomes four bits, so "A5" gives "10100101"; characters outside 0-9 and
        // A-F hit the empty default and add nothing, shortening the result.
        for (int i = 0; i < strTmp.length(); i++) {
            switch (strTmp.charAt(i)) {
                case '0':
                    strResult = strResult + "0000";
                    break;
                case '1':
                    strResult = strResult + "0001";
                    break;
                case '2':
                    strResult = strResult + "0010";
                    break;
                case '3':
                    strResult = strResult + "0011";
                    break;
                case '4':
                    strResult = strResult + "0100";
                    break;
                case '5':
                    strResult = strResult + "0101";
                    break;
                case '6':
                    strResult = strResult + "0110";
                    break;
                case '7':
                    strResult = strResult + "0111";
                    break;
                case '8':
                    strResult = strResult + "1000";
                    break;
                case '9':
                    strResult = strResult + "1001";
                    break;
                case 'A':
                    strResult = strResult + "1010";
                    break;
                case 'B':
                    strResult = strResult + "1011";
                    break;
                case 'C':
                    strResult = strResult + "1100";
                    break;
                case 'D':
                    strResult = strResult + "1101";
                    break;
                case 'E':
                    strResult = strResult + "1110";
                    break;
                case 'F':
                    strResult = strResult + "1111";
                    break;
                default:

            }
        }
        return strResult;
    }

    /**
     * Ascii转换成字符串
     *
     * @param value
     * @return
     */
    public static String AsciiStringToString(String value) {
        String strResult = "";
        int iValue = 0;
        // Same as hexStringToString with a width of 2: "4142" gives "AB", and an odd trailing
        // digit is ignored.
        for (int i = 0; i < value.length() / 2; i++) {
            iValue = hexStringToAlgorism(value.substring(i * 2, i * 2 + 2));
            strResult = strResult + (char) iValue;

        }

        return strResult;
    }

    /**
     * 要转化的十进制整数和要转换成的长度
     *
     * @param iValue  要转化的十进制整数
     * @param iNewLen 转换成的长度
     */
    public static String algorismToHEXString(int iValue, int iNewLen) {
        String strResult;
        strResult = Integer.toHexString(iValue);
        // Integer.toHexString never pads, so an odd digit count gets one leading zero to keep
        // whole bytes: 0x123 becomes "0123"; negative values give eight digits of their two's
        // complement.
        if (strResult.length() % 2 == 1) { // 是否为奇数位，是的话前面添0;
            strResult = "0" + strResult;
        }
        strResult = strResult.toUpperCase();

        // patchHexString then left-pads with zeros or cuts to iNewLen, so 255 with length 4 gives
        // "00FF".
        strResult = patchHexString(strResult, iNewLen);

        return strResult;
    }

    // 字节转换成字符串
    public static String bytetoString(byte param[]) {
        String strTmp = "";
        for (int i = 0; i < param.length; i++) {

            // Casting a byte to char sign-extends, so bytes 0x80-0xFF become chars U+FF80-U+FFFF
            // rather than Latin-1 characters.
            strTmp = strTmp + (char) param[i];
        }

        return strTmp;
    }

    /**
     * 二进制转化成十进制
     *
     * @param value
     * @return
     */
    public static int binaryToAlgorism(String value) {
        int iResult = 0;

        for (int i = value.length(); i > 0; i--) {
            // Each char's offset from '0' is weighted by 2 to the power of its distance from the
            // end: "101" gives 1 + 0*2 + 1*4 = 5; an empty string gives 0.
            iResult += (value.charAt(i - 1) - '0') * Math.pow(2, value.length() - i);
        }

        return iResult;
    }

    /**
     * 十进制int转成十六进制表示的String
     *
     * @param iValue
     * @return
     */
    public static String algorismToHEXString(int iValue) {
        String strResult;
        strResult = Integer.toHexString(iValue);
        if (strResult.length() % 2 == 1) { // 是否为奇数位，是的话前面添0;
            strResult = "0" + strResult;
        }
        strResult = strResult.toUpperCase();

        return strResult;
    }

    /**
     * 把16进制字符串前面补0到指定长度（超长则截取）
     *
     * @return
     */
    public static String patchHexString(String input, int length) {

        String temp = "";
        int i;
        // Prepends length - input.length() zeros; when the input is already long enough the loop
        // does not run.
        for (i = 0; i < length - input.length(); i++) {
            temp = "0" + temp;
        }

        temp = temp + input;
        // Keeps the leftmost length characters, so an overlong input loses its low-order digits:
        // "ABCD" with length 2 gives "AB"; a negative length throws
        // StringIndexOutOfBoundsException.
        temp = temp.substring(0, length);

        return temp;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty, non-digit or out-of-range
     * text, and each of those falls through to the default.
     */
    public static int parseToInt(String str, int defaultValeu, int radix) {
        try {
            return Integer.parseInt(str, radix);

        } catch (NumberFormatException e) {
        }
        return defaultValeu;
    }

    public static int parseToInt(String str, int defaultValeu) {
        try {
            return Integer.parseInt(str);

        } catch (NumberFormatException e) {
        }
        return defaultValeu;
    }

    /**
     * Convert hex string to byte array
     *
     * @param hexString
     * @return byte array
     */
    public static byte[] hexStringToByte(String hexString) {
        // An odd-length input loses its last digit, because the byte count is the length halved.
        int len = (hexString.length() / 2);
        byte[] result = new byte[len];
        String binary = hexStringToBinary(hexString);
        for (int i = 0; i < len; i++) {
            // The low seven bits of each 8-bit group are read as an unsigned value and the top bit
            // is applied afterwards.
            result[i] = (byte) binaryToAlgorism(binary.substring(i * 8 + 1,
                    (i + 1) * 8));
            // A set top bit subtracts 128, which gives the two's complement byte: "FF" gives 127 -
            // 128 = -1.
            if (binary.charAt(i * 8) == '1') {
                result[i] = (byte) (result[i] - 128);
            }

        }
        return result;
    }

    public static final byte[] hex2byte(String hex)
            throws IllegalArgumentException {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException();
        }
        char[] arr = hex.toCharArray();
        byte[] b = new byte[hex.length() / 2];
        // i advances twice per byte, once inside the pair built below and once in the loop header,
        // while j counts output bytes.
        for (int i = 0, j = 0, l = hex.length(); i < l; i++, j++) {
            String swap = "" + arr[i++] + arr[i];
            // A pair that is not hex makes parseInt throw NumberFormatException; "0A" gives byte
            // 10.
            int byteint = Integer.parseInt(swap, 16) & 0xFF;
            b[j] = (byte) byteint;
        }
        return b;
    }

    /**
     * Convert byte array to upper-case hex string
     *
     * @param b byte array to convert
     * @return String converted byte array
     */
    public static final String byte2hex(byte[] b) {
        if (b == null) {
            throw new IllegalArgumentException(
                    "Argument b ( byte array ) is null! ");
        }
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff"; single digits get a leading zero, and an empty array gives "".
            stmp = (Integer.toHexString(b[n] & 0xFF));
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }

        }
        hs = hs.toUpperCase();
        return hs;
    }

    /**
     * Convert a byte to 2 character hex string
     *
     * @param b byte to convert
     * @return String converted byte
     */
    public static String byte2hex(byte b) {
        String hs;

        // The 0xFF mask keeps negative bytes to two digits, so (byte) 0x80 gives "80".
        hs = (Integer.toHexString(b & 0xFF));
        if (hs.length() == 1) {
            hs = "0" + hs;
        }
        hs = hs.toUpperCase();
        return hs;
    }

    /**
     * 房间转BCD码
     *
     * @param roomName
     * @return
     */
    public static String roomName2BCD(String roomName) {
        // Empty gives ""; null throws.
        if (roomName.isEmpty()) {
            return "";
        }
        int roomLen = roomName.length();
        StringBuffer roomNameTmp = new StringBuffer();
        // Names shorter than six characters are left-padded with '0': "1203" becomes "001203";
        // only the first six characters of a longer name are used below.
        if (roomLen < 6) {
            int temp = 6 - roomLen;
            for (int t = 0; t < temp; t++) {
                roomNameTmp.append('0');
            }
            roomNameTmp.append(roomName);
        } else {
            roomNameTmp.append(roomName);
        }
        // The three 2-character pairs are emitted last-first and followed by six zero digits:
        // "001203" gives "03" + "12" + "00" + "000000".
        return (roomNameTmp.substring(4, 6)
                + roomNameTmp.substring(2, 4)
                + roomNameTmp.substring(0, 2)
                + byte2hex((byte) 0)
                + byte2hex((byte) 0) + byte2hex((byte) 0));
    }

    /**
     * Maps 0-15 to one hex digit; any other value comes back as its decimal text.
     */
    private static String toHexUtil(int n) {
        String rt = "";
        switch (n) {
            case 10:
                rt += "A";
                break;
            case 11:
                rt += "B";
                break;
            case 12:
                rt += "C";
                break;
            case 13:
                rt += "D";
                break;
            case 14:
                rt += "E";
                break;
            case 15:
                rt += "F";
                break;
            default:
                rt += ("" + n);
        }
        return rt;
    }

    public static String toHex(int n) {
        StringBuilder sb = new StringBuilder();

        // Recurses on n/16 and appends the last digit with no zero padding: 300 gives toHex(18) =
        // "12" plus "C", so "12C"; 5 gives "5".
        if (n / 16 == 0) {
            return toHexUtil(n);
        } else {
            String t = toHex(n / 16);
            int nn = n % 16;
            sb.append(t).append(toHexUtil(nn & 0xff));
        }

        return sb.toString();
    }

    public static String parseAscii(String str) {
        StringBuilder sb = new StringBuilder();
        // getBytes uses the platform default charset, and each byte's hex has no padding, so "abc"
        // gives "616263" but byte 0x0A gives just "A".
        byte bt[] = str.getBytes();
        for (int i = 0; i < bt.length; i++) {
            sb.append(toHex(bt[i] & 0xff));
        }
        return sb.toString();
    }

    public static String roomNum2Ascii(String roomNum) {
        StringBuilder source = new StringBuilder();
        // The number is reversed, then '0' is appended up to six chars, which after reversal
        // stands for leading zeros: "123" becomes "321000".
        for (int i = roomNum.length() - 1; i >= 0; --i) {
            source.append(roomNum.charAt(i));
        }
        int roomNumlen = roomNum.length();
        for (int s = 0; s < 6 - roomNumlen; ++s) {
            source.append('0');
        }
        StringBuilder target = new StringBuilder();
        byte[] bytes = source.toString().getBytes();
        for (int j = 0; j < bytes.length; ++j) {
            // Only the final byte gets its high bit set as an end marker: "321000" gives
            // "3332313030B0"; inputs longer than six chars are kept whole with the marker on their
            // last byte.
            if (j == bytes.length - 1) {
                byte bt = (byte) (bytes[j] | 0x80);
                target.append(byte2hex(bt));
            } else {
                byte bt = bytes[j];
                target.append(byte2hex(bt));
            }

        }
        return target.toString();
    }

    public static String roomNum2GBK(String roomNum) {
        // The GBK bytes are stored in reverse order at the start of a 16-byte buffer with zeros
        // after them, and the result is 32 hex digits; more than 16 GBK bytes overflow the buffer
        // and throw.
        byte[] target = new byte[16];
        byte[] bytes = new byte[0];
        try {
            bytes = roomNum.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (int j = 0; j < bytes.length; ++j) {
            byte bt = (byte) ((bytes[bytes.length - 1 - j]) & 0xff);
            target[j] = bt;
        }
        for (int j = bytes.length; j < 16; ++j) {
            target[j] = '\0';
        }
        return byte2hex(target);
    }
    //note 中文转gbk码。
    public static byte[] roomNum2GBK_B(String roomNum) {
        // Builds the same reversed, zero-padded 16-byte layout as roomNum2GBK but returns the
        // bytes themselves; gbkRoomToString reads this layout back.
        byte[] target = new byte[16];
        byte[] bytes = new byte[0];
        try {
            bytes = roomNum.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (int j = 0; j < bytes.length; ++j) {
            byte bt = (byte) ((bytes[bytes.length - 1 - j]) & 0xff);
            target[j] = bt;
        }
        for (int j = bytes.length; j < 16; ++j) {
            target[j] = '\0';
        }
        return target;
    }

    public static byte[] roomNum2AscciBytes(String roonNum) {
        // Round-trips through roomNum2Ascii's hex, so the reversal, padding and end marker all
        // apply.
        byte[] ascii = hex2byte(roomNum2Ascii(roonNum));
        // 0xB0 is '0' (0x30) with the end marker bit from roomNum2Ascii; for six-byte results it
        // is reset to a plain '0', so "123" ends in 0x30.
        if (ascii.length == 6 && ascii[5] == (byte) 0xb0) {
            ascii[5] = '0';
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int i = 0; i < ascii.length; ++i) {
            bo.write(ascii[i]);
        }
        for (int i = 0; i < (6 - ascii.length); ++i) {
            bo.write('0');
        }
        return bo.toByteArray();
    }

    public static String BCD2RoomName(byte b1, byte b2, byte b3) {
        String rt;
        // Bytes are read b3 first, the reverse of the pair order roomName2BCD writes, so 0x03,
        // 0x12, 0x00 give "001203".
        rt = byte2hex(b3) + byte2hex(b2) + byte2hex(b1);
        int n = 0;
        // Leading '0' digits are stripped: "001203" gives "1203"; if every digit is '0', n stays 0
        // and "000000" is returned whole.
        for (int i = 0; i < rt.length(); ++i) {
            if (!rt.substring(i, i + 1).equals("0")) {
                n = i;
                break;
            }
        }
        return rt.substring(n);
    }

    public static String asciiToString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        int idx = 0;
        for (int i = 0; i < bytes.length; ++i) {
            // Each byte is cast straight to char, so bytes at or above 0x80 sign-extend.
            sb.append((char) bytes[i]);
        }
        char[] chs = sb.toString().toCharArray();
        // Leading '0' chars are stripped; an all-'0' input leaves idx at 0 and comes back
        // unchanged.
        for (int i = 0; i < chs.length; ++i) {
            if ('0' != chs[i]) {
                idx = i;
                break;
            }
        }

        return sb.substring(idx, chs.length);
    }

    public static String asciiRoomToString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        int idx = 0;

        // Clears the end marker that roomNum2Ascii set on the sixth byte; needs at least six
        // bytes, and it changes the caller's array.
        bytes[5] &= 0x7f;

        // Reading backwards undoes roomNum2Ascii's reversal: "3332313030B0" gives "000123", then
        // "123" after stripping leading zeros.
        for (int i = bytes.length - 1; i >= 0; --i) {
            sb.append((char) bytes[i]);
        }

        char[] chs = sb.toString().toCharArray();
        for (int i = 0; i < chs.length; ++i) {
            if ('0' != chs[i]) {
                idx = i;
                break;
            }
        }

        return sb.substring(idx, chs.length);
    }

    public static String gbkRoomToString(byte[] b) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int j = 0; j < b.length; j++) {
            // Walks the buffer from its end and drops every zero byte, padding or not, undoing
            // roomNum2GBK_B's reversal before decoding as GBK; "" is returned if decoding fails.
            if (b[b.length - 1 - j] != 0) {
                bo.write(b[b.length - 1 - j]);
            }

        }

        try {
            return new String(bo.toByteArray(), "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static byte[] str2Gbk16b(String str) {
        byte[] gbk = new byte[16];
        byte[] bytes = new byte[0];
        try {
            bytes = str.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the first 16 encoded bytes are kept, which can cut a two-byte GBK character in
        // half.
        for (int j = 0; j < bytes.length; ++j) {
            if (j <= 15) {
                gbk[j] = bytes[j];
            }
        }
        byte[] gbk_le = new byte[16];
        // Reversing the whole buffer moves the text to the tail in reverse order with zeros in
        // front: "AB" gives gbk_le[14] = 'B' and gbk_le[15] = 'A'.
        for (int i = 0; i < 16; ++i) {
            gbk_le[i] = gbk[15 - i];
        }
        return gbk_le;
    }

    //asic密码
    public static byte[] asciiPwd(String pwd) {
        byte[] ascii = new byte[16];
        // An empty password gives 16 zero bytes.
        if (!(pwd.isEmpty())) {
            for (int i = 0; i < 16; ++i) {
                ascii[i] = '\0';
            }
            byte[] bytes = pwd.getBytes();
            // Copies as many bytes as the password has chars, into a 16-byte buffer, so more than
            // 16 chars throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < pwd.length(); ++i) {
                ascii[i] = bytes[i];
            }
        }
        return ascii;
    }

    /**
     * 8位
     *
     * @param pwd
     * @return
     */
    public static String str2Epassword(String pwd) {
        StringBuilder ret = new StringBuilder(pwd);
        // Right-pads with 'f' to eight chars: "1234" gives "1234ffff"; eight or more chars are
        // returned unchanged.
        for (int i = 0; i < 8 - pwd.length(); ++i) {
            ret.append('f');
        }
        return ret.toString();
    }

    public static boolean isHexStr(String data) {
        // The whole string must be hex digits, and + requires at least one, so "" gives false.
        return Pattern.matches("^[A-Fa-f0-9]+$", data);
    }

    public static int getPcDataVersion(byte b) {
        // Returns the byte's top bit as 0 or 1: 0x80 gives 1, 0x7F gives 0; the mask keeps a
        // negative byte from shifting to -1.
        return (b&0xff)>>7;

    }

}
