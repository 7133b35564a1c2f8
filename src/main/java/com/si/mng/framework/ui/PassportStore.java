/*
 * Persists one account line in the RMS record store "passport" as a writeUTF string in the form
 * "first second$uin". The constructor makes sure the store exists, seeding four records with the
 * same encoded default when it does not, because writeRecord uses setRecord and can only overwrite
 * an ID that already exists. readRecord and writeRecord each open and close the store per call and
 * reuse the stream fields as scratch. The three getters each reread record 1 and split it, and
 * saveProfile builds and writes that line.
 */
package com.si.mng.framework.ui;

import com.si.mng.framework.MNGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class PassportStore {
    private String storeName = "passport";

    private String defaultContent = ""; // 默认内容，空串

    private RecordStore recordStore; // 记录存储对象

    private ByteArrayInputStream inputBuffer; // 缓存输入流

    private DataInputStream dataIn; // 数据输入流

    private ByteArrayOutputStream outputBuffer; // 缓存输出流

    private DataOutputStream dataOut; // 数据输出流

    public PassportStore() {
        // Opening with false makes openRecordStore throw when the store is absent, which routes
        // control to the catch below that creates and seeds it.
        try {
            // 假设RMS不存在时，则创建这种数据结构，首先打开该RMS，测试看是否存在。
            recordStore = RecordStore.openRecordStore(storeName, false);
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            System.out.println(recordStore);
        } catch (Exception e1) {
            try {
                // 如果出现异常，则说明该RMS并不存在
                // 创建一个新的，并且采用默认内容填充。
                recordStore = RecordStore.openRecordStore(storeName, true);

                // 首先创建缓存输出流对象和数据输出流对象
                outputBuffer = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(outputBuffer);
                // 将默认内容先写入缓存流
                dataOut.writeUTF(defaultContent);
                // 读出缓存流中的字节数据
                byte[] data = outputBuffer.toByteArray();
                // 将字节数据添加到记录存储对象
                // 假定有4个记录
                recordStore.addRecord(data, 0, data.length);
                // Record IDs start at 1, so this add and the ones around it produce IDs 1 to 4;
                // the getters and saveProfile use only ID 1.
                recordStore.addRecord(data, 0, data.length);
                recordStore.addRecord(data, 0, data.length);
                recordStore.addRecord(data, 0, data.length);
                if (outputBuffer != null) {
                    outputBuffer.close();
                }
                if (dataOut != null) {
                    dataOut.close();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }

            catch (Exception innerE) {
            }
        }
    }

    /**
     * 读取RMS的一条记录
     * @return String 返回记录内容
     * @param recordID int 指定的记录ID
     */
    private String readRecord(int recordID) {
        // Stays this value when opening, reading or decoding fails, since the exception is only
        // printed.
        String returnValue = "";
        try {
            // Opening with true creates an empty store if none exists; getRecord then throws and
            // the default above is returned.
            recordStore = RecordStore.openRecordStore(storeName, true);
            // 从RecordStore取出一条记录的字节流
            byte[] data = recordStore.getRecord(recordID);
            inputBuffer = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(inputBuffer);
            returnValue = dataIn.readUTF();
            if (inputBuffer != null) {
                inputBuffer.close();
            }
            if (dataIn != null) {
                dataIn.close();
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            // 出现错误输出异常信息
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * 因为passport保存记录的格式是：xxxx xxxx$uin
     * 取得空格前面的第一部分
     * @return String 返回记录内容
     */
    public String getFirstPart() {
        String temp = readRecord(1);
        int i = temp.indexOf(" ");
        // For "abc xyz$123" this returns "abc", the text before the first space.
        return temp.substring(0, i);
    }

    /**
     * 因为passport保存记录的格式是：xxxx xxxx$uin
     * 取得空格与$之间的第二部分
     * @return String 返回记录内容
     */
    public String getSecondPart() {
        String temp = readRecord(1);
        int i = temp.indexOf(" ");
        // For "abc xyz$123" this returns "xyz", the text between the first space and the first $.
        return temp.substring(i + 1, temp.indexOf("$"));
    }

    /**
     * 因为passport保存记录的格式是：xxxx xxxx$uin
     * 取得$后面的UIN号码
     * @return String 返回记录内容
     */
    public String getSuffix() {
        String temp = readRecord(1);
        // For "abc xyz$123" this returns "123", everything after the first $.
        return temp.substring(temp.indexOf("$") + 1,
                              temp.length());
    }

    /**
     * 写入一条记录，指定ID
     * @param content String
     * @param index int
     */
    private void writeRecord(String content, int index) {
        outputBuffer = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(outputBuffer);
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            dataOut.writeUTF(content);
            byte[] data = outputBuffer.toByteArray();
            // setRecord replaces the bytes of an existing ID, so the record has to exist already;
            // the constructor seeds IDs 1 to 4 when it creates the store.
            recordStore.setRecord(index, data, 0, data.length);
            if (outputBuffer != null) {
                outputBuffer.close();
            }
            if (dataOut != null) {
                dataOut.close();
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("save last level!");
        }
    }

    /**
     * 保存当前的用户账号信息：第一部分 第二部分$uin
     *
     * @param first String
     * @param second String
     */
    public void saveProfile(String first, String second) {
        StringBuffer buf = new StringBuffer();
        // The uin is read from MNGMIDlet at save time and appended after the $, giving the format
        // the getters split.
        buf.append(first).append(" ").append(second).append("$").append(MNGMIDlet.uin);

        writeRecord(buf.toString(), 1);
    }

}
