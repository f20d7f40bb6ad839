/*
 * Reads and builds frames opened by 0x7D and closed by 0x7E. The array constructor splits a
 * received frame into its fields, isPacket checks only the size and the two frame bytes, and
 * toBytes builds an outgoing frame as a hex string.
 */
package com.cyroren.sdk.bookbox;

public class BoardData {

    private byte head;
    private byte len;
    private byte cmd;
    private byte[] data;
    private byte checkSum;
    private byte end;

    public BoardData(){
        head = 0x7D;
        end = 0x7E;
    }

    public BoardData(byte[] raw){
        head = raw[0];
        len = raw[1];
        cmd = raw[2];
        // Payload size is len-3, clipped to the bytes between the three header bytes and the two
        // trailer bytes and never negative; e.g. 7D 07 69 E6 00 00 00 56 7E gives min(4, 4) = 4
        // bytes E6 00 00 00 with checksum 56.
        data = new byte[Math.max(0, Math.min(len - 3, raw.length - 5))];
        System.arraycopy(raw,3,data,0,data.length);
        checkSum = raw[raw.length-2];
        end = raw[raw.length-1];
    }

    public static boolean isPacket(byte[] raw){
        if (raw==null){
            return false;
        }
        if (raw.length<5) {
            return false;
        }else{
            if (raw[0] != 0x7D){
                return false;
            }
            if (raw[raw.length-1] != 0x7E){
                return false;
            }
            return true;
        }
    }

    public byte getCmd() {
        return cmd;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] toBytes(boolean isRcv) {

        String hexSendData = CommData.ByteArrayToString(data).toUpperCase();

        String sd [] = hexSendData.split(" ");

        String len = Integer.toHexString(sd.length+3);
        if(len.length()==1){
            len = "0"+len;
        }
        if(len.equals("7D"))len="7F 00";
        if(len.equals("7E"))len="7F 01";
        if(len.equals("7F"))len="7F 02";

        // Checksum is the low byte of len + command byte (0x48 when isRcv, else 0x50) + every
        // payload byte; e.g. payload 01 02 gives len 05 and 0x05+0x50+0x01+0x02 = 0x58, framed as
        // 7D 05 50 01 02 58 7E.
        int checkSum = 0;
        checkSum += Integer.parseInt(len,16);
        checkSum += Integer.parseInt(isRcv?"48":"50",16);

        for(int i = 0 ;i<sd.length;i++){

            checkSum+=Integer.parseInt(sd[i],16);
        }

        String checkSumHex = Integer.toHexString(checkSum % 256).toUpperCase();

        System.out.println("..................."+checkSumHex);
        // Checksum values 7D, 7E and 7F are sent as 7F followed by 00, 01 or 02.
        if(checkSumHex.equals("7D"))checkSumHex="7F 00";
        if(checkSumHex.equals("7E"))checkSumHex="7F 01";
        if(checkSumHex.equals("7F"))checkSumHex="7F 02";

        String finalData = isRcv?"7D " + len + " 48 " + hexSendData+" "+checkSumHex+" 7E":"7D " + len + " 50 " + hexSendData+" "+checkSumHex+" 7E";


        return CommData.StringToByteArray(finalData);
    }
}
