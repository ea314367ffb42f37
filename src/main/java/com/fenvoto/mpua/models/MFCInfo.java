/*
 * Looks up an MFC fault code's level, description and reset text, choosing the source by the
 * language flag from SharedFlag. Value 1 queries table fault_description_y15 through DnHelper, and
 * value 2 scans the MFC array in the JSON asset mfc_en.yt, read by getJson. getContent queries the
 * same table for reason and solution rows. Each database query opens the DnHelper link and closes
 * it in a finally block, so callers need not manage the connection.
 */
package com.fenvoto.mpua.models;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;

import com.fenvoto.model.db.DnHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.MFCUtil;

public class MFCInfo
{
    /**
     * Used for the language flag, the database helper, string resources and assets.
     */
    private final Context context;

    public MFCInfo(Context context)
    {
        this.context = context;
    }

    //获取故障代号信息
    public MFCUtil getUtil(String Code)
    {
        // Returned even on failure. Any exception below is logged, and the caller gets whatever
        // fields were set so far, or an untouched MFCUtil when lang is neither 1 nor 2.
        MFCUtil mu = new MFCUtil();

        try
        {
            int lang = new SharedFlag(context).getLang();

            switch (lang)
            {
                case 1:
                    Cursor cu = null;

                    try
                    {
                        String sql = "select *from fault_description_y15 where code=?";

                        cu = DnHelper.getDBHelper(context).openLink().rawQuery(sql, new String[]{Code});

                        // Only the first matching row is used. With no row, rank and reset are set
                        // to empty and the title to a fixed placeholder.
                        if (cu.getCount() > 0)
                        {
                            if (cu.moveToFirst())
                            {
                                mu.setRank(cu.getString(cu.getColumnIndex("level")));
                                mu.setTitle(cu.getString(cu.getColumnIndex("description")));
                                mu.setReturnMethod(cu.getString(cu.getColumnIndex("reset")));
                            }
                        }
                        else
                        {
                            mu.setRank("");

                            mu.setTitle("暂无此MFC故障描述");

                            mu.setReturnMethod("");
                        }
                    }
                    finally
                    {
                        if (cu != null)
                            cu.close();

                        // Runs after the cursor is closed, on success or exception, so the link
                        // opened for the query is always released.
                        DnHelper.getDBHelper(context).closeLink();
                    }

                    break;

                case 2:
                    String json = getJson("mfc_en.yt", context);
                    JSONArray ja = new JSONObject(json).getJSONObject("Data").getJSONArray("MFC");

                    for (int i = 0; i < ja.length(); i++)
                    {
                        JSONObject jo = ja.getJSONObject(i);

                        String Rank = jo.getString("Rank");
                        String Code1 = jo.getString("Code");
                        String Title = jo.getString("Title");
                        String ReturnMethod = jo.getString("ReturnMethod");

                        // Compares the requested code with each entry in file order and stops at
                        // the first match.
                        if (Code.equals(Code1))
                        {
                            mu.setRank(Rank);

                            mu.setTitle(Title);

                            mu.setReturnMethod(ReturnMethod);

                            break;
                        }
                        else if (i == ja.length() - 1)
                        {
                            mu.setRank("");

                            mu.setTitle("暂无此MFC故障描述");

                            mu.setReturnMethod("");

                            break;
                        }
                    }

                    break;

                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            LogModel.printEx("YT**MFCInfo", ex);
        }

        return mu;
    }

    //获取故障处理说明
    public List getContent(String Code)
    {
        // Holds one string per matching row, or a single placeholder message when no row matches.
        List<String> str = new ArrayList<>();

        Cursor cu = null;

        try
        {
            String sql = "select *from fault_description_y15 where code=?";

            cu = DnHelper.getDBHelper(context).openLink().rawQuery(sql, new String[]{Code});

            if (cu.getCount() > 0)
            {
                // The column indexes are the same for every row, so they are read once before the
                // loop.
                int index_reason = cu.getColumnIndex("reason");
                int index_solution = cu.getColumnIndex("solution");

                // The cursor starts before the first row, so moveToNext visits each row, including
                // the first.
                while (cu.moveToNext())
                {
                    String Cause = cu.getString(index_reason);

                    String Method = cu.getString(index_solution);

                    // Each entry joins the cause label, the reason, the method label and the
                    // solution, with no separators.
                    str.add(context.getString(R.string.mfc_cause) + Cause + context.getString(R.string.mfc_method) + Method);
                }
            }
            else
                str.add("暂无此MFC故障处理说明");
        }
        finally
        {
            if (cu != null)
                cu.close();

            // Closes the link whether the query succeeded or threw. Exceptions are not caught here
            // and reach the caller.
            DnHelper.getDBHelper(context).closeLink();
        }

        return str;
    }

    /**
     * Reads a whole asset as text and joins its lines without their line breaks.
     */
    public static String getJson(String fileName, Context context) throws IOException
    {
        StringBuilder stringBuilder = new StringBuilder();

        AssetManager assetManager = context.getAssets();

        BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));

        String line;

        while ((line = bf.readLine()) != null)
            stringBuilder.append(line);

        return stringBuilder.toString();
    }
}
