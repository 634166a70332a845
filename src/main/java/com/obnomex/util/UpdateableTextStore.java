/*
 * Keeps texts keyed by asset path in a private SharedPreferences file, each with a date and
 * optionally a language, under TEXT_, DATE_ and LANG_ keys. The first read of a path seeds it from
 * the bundled asset with date 0, so isExpired reports it stale against any later date until store
 * or storeWithLang writes new text with its date. Every write uses commit, so it is finished
 * before the method returns.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class UpdateableTextStore
{
    private static final Date EPOCH = new Date(0);

    private SharedPreferences prefs;

    private Context context;

    public UpdateableTextStore(Context context)
    {
        this.context = context;
        prefs = context.getSharedPreferences("UpdateableTextAssetsStore", Context.MODE_PRIVATE);
    }

    public String getText(String assetPath)
    {
        // If the asset cannot be read, refresh stores null, which SharedPreferences treats as
        // removing the key, so this returns null and the asset is tried again on the next call.
        String keyText = "TEXT_" + assetPath;
        if (!prefs.contains(keyText))
        {
            refresh(assetPath);
        }
        return prefs.getString(keyText, null);
    }

    protected String readAsset(String assetPath)
    {
        InputStream stream = null;

        try
        {
            stream = context.getAssets().open(assetPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
            StringBuilder builder = new StringBuilder();

            // A newline is appended after each line, so "a\r\nb" becomes "a\nb\n": line endings
            // turn into \n and the text always ends with one. Any exception, a missing asset
            // included, ends in the null below.
            String line = reader.readLine();
            while (line != null)
            {
                builder.append(line).append('\n');
                line = reader.readLine();
            }
            return builder.toString();
        }
        catch (Throwable t)
        {
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Throwable t)
                {
                }
            }
        }
        return null;
    }

    /**
     * True when the stored date is before expireDate; e.g. a stored 1000 ms against an expireDate
     * of 2000 ms gives true, and equal dates give false.
     */
    public boolean isExpired(String assetPath, Date expireDate)
    {
        String keyText = "TEXT_" + assetPath;
        String keyDate = "DATE_" + assetPath;
        if (!prefs.contains(keyText))
        {
            refresh(assetPath);
        }

        Date d = new Date(prefs.getLong(keyDate, EPOCH.getTime()));
        return expireDate.after(d);
    }

    public boolean isExpiredOrLangChanged(String assetPath, Date expireDate, String cacheLang)
    {
        String keyText = "TEXT_" + assetPath;
        String keyDate = "DATE_" + assetPath;
        String keyLang = "LANG_" + assetPath;
        if (!prefs.contains(keyText))
        {
            refresh(assetPath);
        }

        Date d = new Date(prefs.getLong(keyDate, EPOCH.getTime()));
        // A missing language defaults to cacheLang, so texts seeded by refresh or written by store
        // can only count as changed by date.
        String lang = prefs.getString(keyLang, cacheLang);
        return expireDate.after(d) || !lang.equals(cacheLang);
    }

    public void refresh(String assetPath)
    {
        String keyText = "TEXT_" + assetPath;
        String keyDate = "DATE_" + assetPath;
        String keyLang = "LANG_" + assetPath;

        String text = readAsset(assetPath);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(keyText, text);
        edit.putLong(keyDate, EPOCH.getTime());
        // The language entry is cleared because the bundled asset carries no language.
        edit.remove(keyLang);
        edit.commit();
    }

    /**
     * Leaves any LANG_ entry as it was.
     */
    public void store(String assetPath, String text, Date newDate)
    {
        String keyText = "TEXT_" + assetPath;
        String keyDate = "DATE_" + assetPath;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(keyText, text);
        edit.putLong(keyDate, newDate.getTime());
        edit.commit();
    }

    public void storeWithLang(String assetPath, String text, Date newDate, String lang)
    {
        String keyText = "TEXT_" + assetPath;
        String keyDate = "DATE_" + assetPath;
        String keyLang = "LANG_" + assetPath;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(keyText, text);
        edit.putLong(keyDate, newDate.getTime());
        edit.putString(keyLang, lang);
        edit.commit();
    }

}
