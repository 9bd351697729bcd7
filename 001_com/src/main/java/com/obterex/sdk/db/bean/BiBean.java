package com.obterex.sdk.db.bean;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ORMLite-persisted row. The database generates id on insert, so leave it unset on new beans.
 */
@DatabaseTable
public class BiBean implements Serializable {


    public int getId() {
        return id;
    }
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * Rows stored without a time stamp read back as 0.
     */
    @DatabaseField(columnName = "time_stamp", defaultValue = "0")
    private long time_stamp;
    @DatabaseField(columnName = "bi_json")
    private String bi_json;
    @DatabaseField(columnName = "tag")
    private String tag;
    @DatabaseField(columnName = "fpid")
    private String fpid;






    public void setTimeStamp(long time_stamp) {
        this.time_stamp = time_stamp;
    }

    public void setBiJson(String bi_json) {
        this.bi_json = bi_json;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getTime_stamp() {
        return time_stamp;
    }

    public String getBi_json() {
        return bi_json;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getFpid() {
        return fpid;
    }

    /**
     * Serializes the row as JSON. fpid is added only when non-empty. Null bi_json or tag are left
     * out as well, since putting a null value removes the key.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", id);
            jsonObject.put("time_stamp", time_stamp);
            jsonObject.put("bi_json", bi_json);
            jsonObject.put("tag", tag);
            if (!TextUtils.isEmpty(fpid))
                jsonObject.put("fpid", fpid);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonObject.toString();
    }
}
