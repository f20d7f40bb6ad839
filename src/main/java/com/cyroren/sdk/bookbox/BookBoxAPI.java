/*
 * Singleton driver for a lock board on a serial line. Each command method fills a CommData request
 * and sends it from its own short-lived thread, while one reader thread feeds incoming bytes into
 * a shared ring buffer, extracts packets with CommData.getNewData and turns them into listener
 * callbacks. Callbacks are found by method name through reflection and posted to the Handler
 * created with the instance, so they run on the thread that first called getInstance. The reader
 * sets mIsAsked when a reply is parsed, and the sender clears the buffer and that flag before each
 * write.
 */
package com.cyroren.sdk.bookbox;

import android.os.Handler;
import android.serialport.api.SerialManager;
import android.serialport.api.SerialPort;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BookBoxAPI {

    private    SerialPort mSerialPort;
    private    OutputStream mOutputStream;
    private    InputStream mInputStream;
    private ReadThread mReadThread;
    /**
     * Passed to CommData.genSendData for every outgoing request.
     */
    private boolean mIs232 = true;
    private List<BookBoxListener> mEventListeners = new ArrayList<>();
    private volatile boolean mIsRuning = false;
    /**
     * Written by the reader thread and read by sending threads, hence volatile.
     */
    private volatile boolean mIsAsked = false;
    private Handler mHandler;

    private static BookBoxAPI mInstance;

    private RingByteBuffer mDataPool = new RingByteBuffer(4096);

    private BookBoxAPI(){
        Log.i("BookBox","创建实例");

        // Handler() binds to the calling thread's Looper, so the first getInstance call must come
        // from a thread that has one, such as the main thread; listener callbacks are delivered
        // there.
        mHandler = new Handler();

        String comName = "/dev/ttyS2";

        //判断厂商识别码
        String identity = getDeviceIdentification();

        // Boards reporting this factory code use a different port; any other value, including the
        // default "0" or a null line, keeps /dev/ttyS2.
        if ("YSTM6212".equals(identity)){
            //串口名称的识别
            comName = "/dev/ttyS4";
        }

        initSerial(comName,115200,true);
    }

    private String getDeviceIdentification(){

        // Stays "0" when running the getprop command throws an IOException; empty output makes
        // readLine return null instead.
        String identity = "0";

        try {
            Process process = Runtime.getRuntime().exec("getprop persist.ys.factroy.code");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);

            identity = input.readLine();
            input.close();
            process.destroy();

            Log.e("SerialUtil", "设备厂商识别码: " + identity);

        } catch (IOException e) {
            e.printStackTrace();

            Log.e("SerialUtil", "设备厂商识别码: " + "获取失败");
        }


        return identity;
    }

    /**
     * The first call opens the serial port and starts the reader from the constructor.
     */
    public static BookBoxAPI getInstance(){
        if (mInstance==null){
            mInstance = new BookBoxAPI();
        }
        return mInstance;
    }

    public void test(){
        // Feeds canned frames straight into the ring buffer, splitting one frame across two puts,
        // without touching the port.
        mDataPool.putBytes(CommData.StringToByteArray("7D 04 49 02 4F 7E"));
        mDataPool.putBytes(CommData.StringToByteArray("7D 23 4C F3 00 1D 10 80 01 00 00 00 48 4C 43 30 32 31 5F 56 31 2E 30 5F 32 30 32 30 31 32 30 38"));
        mDataPool.getPacket();
        mDataPool.putBytes(CommData.StringToByteArray("0D 0A 8D 50 7E"));
        mDataPool.getPacket();
        mDataPool.putBytes(CommData.StringToByteArray("7D 07 69 E6 00 00 00 56 7E"));
    }

    public void register(BookBoxListener listener){
        synchronized (mEventListeners){
            // Duplicate registrations are ignored, compared with equals through indexOf.
            if (mEventListeners.indexOf(listener)<0) {
                mEventListeners.add(listener);
            }
        }
    }

    public void unregister(BookBoxListener listener){
        synchronized (mEventListeners){
            mEventListeners.remove(listener);
        }
    }

    public String getWifiMac(){
        return Utils.getWifiMacAddress();
    }

    public void initSerial(String path, int baudrate, boolean is232){
        // SerialManager keeps an already open port, so a new path or baudrate only takes effect if
        // the port was closed first; otherwise the same port and streams come back.
        SerialManager.path = path;
        SerialManager.baudrate = baudrate;
        mIs232 = is232;
        try {
            mSerialPort = SerialManager.getSerialPort();
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            // The old reader may sit in a read that closing its port does not wake, so it is not
            // waited for: it stops at its next read.
            if(mReadThread!=null && mReadThread.isAlive()){
                mReadThread.interrupt();
            }

            mReadThread = new ReadThread();
            mReadThread.start();
            Log.i("BookBox","初始化实例成功");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("BookBox","初始化实例失败! ERR:"+e.getMessage());
        }
    }

    public void reboot(){
        Log.i("BookBox","函数调用reboot");
        CommData cd = new CommData();
        cd.setHead((byte)0xF3);
        // Across these requests len is 7 plus the number of data bytes: 7 with none, 8 with one, 9
        // with two.
        cd.setLen((short) 9);
        cd.setCode((short) 0x0010);
        cd.setAddr((byte) 0x00);
        cd.setStatus((short) 0x0000);
        cd.setSeq((byte) 0x00);
        cd.setData(new byte[]{(byte)0xAA,0x55});

        sendDataToSerial(cd);
    }


    public void queryBoardInfo(){
        Log.i("BookBox","函数调用queryBoardInfo");
        CommData cd = new CommData();
        cd.setHead((byte)0xF3);
        cd.setLen((short) 7);
        cd.setCode((short) 0x1080);
        cd.setAddr((byte) 0x01);
        cd.setStatus((short) 0x0000);
        cd.setSeq((byte) 0x00);

        sendDataToSerial(cd);
    }

    public void queryAllLockStatus(){
        Log.i("BookBox","函数调用openAllLock");

        CommData cd = new CommData();
        cd.setHead((byte)0xF3);
        cd.setLen((short) 7);
        cd.setCode((short) 0x1100);
        cd.setAddr((byte) 0x01);
        cd.setStatus((short) 0x0000);
        cd.setSeq((byte) 0x00);


        sendDataToSerial(cd);
    }

    public void openAllLock(){
        Log.i("BookBox","函数调用openAllLock");
        CommData cd = new CommData();
        cd.setHead((byte)0xF3);
        cd.setLen((short) 9);
        cd.setCode((short) 0x1101);
        cd.setAddr((byte) 0x01);
        cd.setStatus((short) 0x0000);
        cd.setSeq((byte) 0x00);
        cd.setData(new byte[]{(byte)0xAA,0x55});

        sendDataToSerial(cd);

    }

    public void queryLockStatus(int bin){
        Log.i("BookBox","函数调用queryLockStatus");
        CommData cd = new CommData();
        cd.setHead((byte)0xF3);
        cd.setLen((short) 8);
        cd.setCode((short) 0x1110);
        cd.setAddr((byte) 0x01);
        cd.setStatus((short) 0x0000);
        cd.setSeq((byte) 0x00);
        // Only the low 8 bits of bin are sent, so 257 and 1 address the same lock.
        cd.setData(new byte[]{(byte)bin});

        sendDataToSerial(cd);

    }

    public void openLock(int bin){
        Log.i("BookBox","函数调用openLock");
        CommData cd = new CommData();
        cd.setHead((byte)0xF3);
        cd.setLen((short) 8);
        cd.setCode((short) 0x1111);
        cd.setAddr((byte) 0x01);
        cd.setStatus((short) 0x0000);
        cd.setSeq((byte) 0x00);
        cd.setData(new byte[]{(byte)(bin&0xFF)});

        sendDataToSerial(cd);

    }

    private void sendDataToSerial(CommData cd){
        byte[] data = cd.genSendData(mIs232);
        // Each request gets its own thread, so back-to-back calls are not queued and may overlap.
        new SendingThread(cd.getSeq(),data).start();
    }

    private void handleCommData(CommData cd){
        // The cases use the same codes that the command methods put in their requests.
        switch (cd.getCode()){
            case 0x1080:
                call("onBoardData",new Object[]{new String(cd.getData())});
                break;
            case 0x1101:
            case 0x1110:
                // Lock replies carry the lock index in data[0] and a status in data[1]; a zero
                // status is reported as isOpen true.
                call("onLockStatus",(int)cd.getData()[0],cd.getData()[1]==0x00);
                break;
            case 0x1111:
                call("onLockStatus",(int)cd.getData()[0],cd.getData()[1]==0x00);
                break;

            case 0x1100:
                // One status byte per lock, reported by position: data 00 01 gives onLockStatus(0,
                // true) then onLockStatus(1, false).
                byte[] statuses =  cd.getData();
                for (int i = 0 ; i <statuses.length;i++){
                    call("onLockStatus",i,statuses[i]==0x00);
                }

                break;
            default:{
                Log.i("BookBox","未知指令包");
                break;
            }
        }
    }

    private void onDataReceived(byte[] buffer, int size) {

        Log.i("BookBox","RCV: "+CommData.ByteArrayToString(buffer,size));
        byte[] cmdata = new byte[size];

        System.arraycopy(buffer,0,cmdata,0,size);

        if (BoardData.isPacket(cmdata)){
            BoardData bd = new BoardData(cmdata);
            if( bd.getCmd() == 0x4C){
                mDataPool.putBytes(buffer, 0, size);
                return;
            }
        }else{
            mDataPool.putBytes(buffer, 0, size);
        }
    }

    private class SendingThread extends Thread{
        private final byte[] mBuffer;
        private final byte mSeq;

        private SendingThread(byte seq,byte[] buffer) {
            this.mBuffer = buffer;
            this.mSeq = seq;
        }

        @Override
        public void run() {
            try {
                if (mOutputStream!=null) {
                    // With a bound of 1 the body runs once, so the request is written once and the
                    // thread ends after the 2-second wait whether or not a reply arrived.
                    for (int i=0;i<1;i++) {
                        // Clearing the pool drops leftover bytes from earlier traffic so the next
                        // parsed packet comes after this write.
                        mDataPool.clear();
                        mIsAsked = false;
                        Log.i("BookBox","发送:"+CommData.ByteArrayToString(mBuffer));
                        mOutputStream.write(mBuffer);
                        Thread.sleep(2000);
                        if (mIsAsked){
                            break;
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            Log.i("BookBox","接收线程启动！");
            while(!isInterrupted()) {
                try {
                    byte[] buffer = new byte[256];
                    if (mInputStream == null) return;
                    // Blocks until bytes arrive; interrupt is only noticed after a read returns,
                    // and an IOException ends the thread.
                    int size = mInputStream.read(buffer);
                    if (size > 0) {
                        Log.i("BookBox","接收: "+CommData.ByteArrayToString(buffer,size));
                        mDataPool.putBytes(buffer, 0, size);
                        // At most one packet is extracted per chunk read; any further complete
                        // packet waits in the pool for the next chunk.
                        if(mDataPool.hasPacket()){
                            try {
                                CommData cd = CommData.getNewData(mDataPool);
                                if (cd!=null) {
                                    mIsAsked = true;
                                    Log.i("BookBox", "获得数据应答");
                                    handleCommData(cd);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("BookBox","接收线程退出！");
                    return;
                }
            }
            Log.i("BookBox","接收线程退出！");
        }
    }

    protected void call(String eventName, final Object... args) {
        // The listener lock is held while callbacks are posted, not while they run, so listeners
        // may register or unregister from inside a callback.
        synchronized (mEventListeners) {
            for (final BookBoxListener l : mEventListeners) {
                call(l, eventName, args);
            }
        }
    }

    protected void call(final Object target, String eventName, final Object... args) {
        // Only the first public method with the given name is posted; invoke unboxes the boxed int
        // and boolean arguments, and a mismatch surfaces as a printed exception.
        Method[] methods = target.getClass().getMethods();
        for (final Method method : methods) {
            if (method.getName().equals(eventName)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            method.invoke(target, args);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            }
        }
    }
}
