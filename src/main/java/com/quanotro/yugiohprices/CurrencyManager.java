/*
 * Formats a price for display after multiplying it by a rate from the bundled conversion_rates
 * resource. The currency code comes from preferences or is passed in directly. The one-argument
 * form only resolves that code and delegates to the two-argument form, which reads and parses the
 * resource again on every call.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Currency;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class for managing currency conversions.
 */

public class CurrencyManager
{
    Activity context;

    public CurrencyManager(Activity context)
    {
        this.context = context;
    }

    public String localizePrice(double price)
    {
        SharedPreferences prefs = this.context.getSharedPreferences(this.context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
        // Falls back to default_currency when no preference has been stored.
        final String preferred_currency = prefs.getString(this.context.getString(R.string.preferences_preferred_currency), this.context.getString(R.string.default_currency));

        return this.localizePrice(price, preferred_currency);
    }

    public String localizePrice(double price, String local_currency)
    {
        InputStream raw_input = this.context.getResources().openRawResource(R.raw.conversion_rates);

        byte[] buffer = new byte[0];
        try
        {
            buffer = IOUtils.toByteArray(raw_input);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            IOUtils.closeQuietly(raw_input);
        }
        // Decodes the resource bytes with the default charset.
        String json_string = new String(buffer);

        JSONObject object = null;
        try
        {
            object = new JSONObject(json_string);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSONObject conversion_rates = null;
        try
        {
            assert object != null;
            conversion_rates = object.getJSONObject("rates");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Stays 0 when the rate lookup throws, so a code missing from the rates yields a formatted
        // zero.
        double conv_price = 0;

        try
        {
            assert conversion_rates != null;
            // Rates are keyed by currency code. For example, price 2.00 with a rate of 1.5 gives
            // 3.00 before formatting.
            conv_price = price * conversion_rates.getDouble(local_currency);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Symbol placement and separators follow the device's default locale; only the currency is
        // overridden.
        NumberFormat format = NumberFormat.getCurrencyInstance();

        // Currency.getInstance throws IllegalArgumentException for a string that is not an ISO
        // 4217 code.
        Currency currency = Currency.getInstance(local_currency);
        format.setCurrency(currency);

        return format.format(conv_price);
    }
}
