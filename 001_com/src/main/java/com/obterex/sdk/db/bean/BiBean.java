/*
 * ORMLite table row that stores one JSON payload string together with a time stamp, a tag and an
 * fpid. The row id is generated by the database. Plain setters and getters fill the row, and
 * toString renders it back as a JSON object that uses the column names as keys.
 */
package com.obterex.sdk.db.bean;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class BiBean implements Serializable {


    public int getId() {
        return id;
    }
    /**
     * Filled in by ORMLite when the row is inserted; until then it holds the int default of 0.
     */
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * The column declares "0" as its default, so rows written without a time stamp read back as 0.
     */
    @DatabaseField(columnName = "time_stamp", defaultValue = "0")
    private long timeStamp;
    @DatabaseField(columnName = "bi_json")
    private String biJson;
    @DatabaseField(columnName = "tag")
    private String tag;
    @DatabaseField(columnName = "fpid")
    private String fpid;






    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setBiJson(String biJson) {
        this.biJson = biJson;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getBiJson() {
        return biJson;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getFpid() {
        return fpid;
    }

    /**
     * Serializes the row as JSON. fpid is added only when non-empty. Null biJson or tag are left
     * out as well, since putting a null value removes the key.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", id);
            jsonObject.put("time_stamp", timeStamp);
            jsonObject.put("bi_json", biJson);
            jsonObject.put("tag", tag);
            if (!TextUtils.isEmpty(fpid))
                jsonObject.put("fpid", fpid);
        } catch (JSONException e) {
            // On failure the keys already put are kept, and that partial object is still returned
            // below.
            e.printStackTrace();
        }


        return jsonObject.toString();
    }
}
