/*
 * Builds a framed command as a hex string: AA, the tag, content padded to sixteen characters, FF,
 * and then a CRC-8 of those bytes as two hex digits.
 */
package com.vellenia.dgkwl.device;

import com.vellenia.blelibrary.utils.StringHexUtils;

public class SendData {
    //顶部标识
    private   String   topString="AA";
    //底部标识
    private   String   endString="FF";
    //标识
    private   String   tagString;
    //内容
    private   String   contentStr;

    public    SendData(String tagString){
        this.tagString=tagString;
    }

    /**
     * 获得附带CRC校验码的完整指令HEX字符串
     * @return
     */
    public String   getSendCmd(){
        // setContentStr must run first; otherwise contentStr is null and StringBuffer appends the
        // text "null".
        StringBuffer buffer=new StringBuffer();
        buffer.append(topString).append(tagString).append(contentStr).append(endString);
        byte[] bytes=  StringHexUtils.hexStr2Bytes(buffer.toString());
        // The checksum covers everything before it, header and trailer included, and is then
        // appended.
        String crc8Str=CRC8(bytes);
        buffer.append(crc8Str);
        return buffer.toString();
    }

    /**
     * 设置指令内容，不足16位时补0
     * @param str
     */
    public void  setContentStr(String str){
        this.contentStr=str;
        int size=contentStr.length();
        // Longer content is kept whole; for example "12" becomes "1200000000000000".
        if(this.contentStr.length()<16){
            for(int i=0;i<16-size;i++){
                this.contentStr=this.contentStr+"0";
            }
        }
    }

    /**
     * 计算CRC校验码
     * @param data
     * @return
     */
    private  String CRC8(byte[] data) {
        int crc = 0x00;
        // Bits are shifted out low-first against 0x8C, the reflected form of 0x31, starting from
        // zero.
        int polynomial = 0x8C;
        for (int index = 0; index < data.length; index++) {
            byte b = data[index];
            // The mask keeps negative bytes from sign-extending into the upper bits of crc.
            int r = ((int) b) & 0xff;
            crc ^= r;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x01) != 0) {
                    crc = (crc >> 1) ^ polynomial;
                } else {
                    crc = (crc >> 1);
                }
            }
        }
        String hexStr= StringHexUtils.ten2Sixteen(crc);
        // A single-digit result, as for crc 10, is left-padded so the checksum always takes two
        // characters.
        if(hexStr.length()<2){
            hexStr="0"+hexStr;
        }
        return ""+hexStr;
    }
}
