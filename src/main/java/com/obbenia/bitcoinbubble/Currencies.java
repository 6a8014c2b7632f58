/*
 * Keeps one process-wide table of currency signs and rates in static fields, one nested class per
 * currency code. updatesCurrencies fills each rate from a JSON object keyed by code.
 * getCurrencySign later looks a code up by matching it against the nested class names and returns
 * the sign with the current rate. USD is the fixed 1.0 base and is never read from JSON, while
 * every other rate is 0.0 until an update sets it. Nothing resets the values, so each update
 * overwrites the previous one in place.
 */
package com.obbenia.bitcoinbubble;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state; every member is static, so all callers share one set of rates.
 */
public class Currencies {

    /**
     * Reads the rate for each non-USD code in a fixed order, AUD first and EUR last. The JSON must
     * hold every code as a top-level key whose value parses as a double, e.g. {"EUR": "0.92"} sets
     * EUR.usdDelta to 0.92. Keys for other codes are ignored.
     */
    public static void updatesCurrencies(JSONObject json) {
        try {

            // getString accepts a JSON number as well as a string and converts it to text, so
            // {"AUD": 1.35} and {"AUD": "1.35"} both give 1.35.
            String audStr = json.getString("AUD");
            AUD.usdDelta = parseRate(audStr);

            String bgnStr = json.getString("BGN");
            BGN.usdDelta = parseRate(bgnStr);

            String brlStr = json.getString("BRL");
            BRL.usdDelta = parseRate(brlStr);

            String cadStr = json.getString("CAD");
            CAD.usdDelta = parseRate(cadStr);

            String chfStr = json.getString("CHF");
            CHF.usdDelta = parseRate(chfStr);

            String cnyStr = json.getString("CNY");
            CNY.usdDelta = parseRate(cnyStr);

            String czkStr = json.getString("CZK");
            CZK.usdDelta = parseRate(czkStr);

            String dkkStr = json.getString("DKK");
            DKK.usdDelta = parseRate(dkkStr);

            String gbpStr = json.getString("GBP");
            GBP.usdDelta = parseRate(gbpStr);

            String hkdStr = json.getString("HKD");
            HKD.usdDelta = parseRate(hkdStr);

            String hrkStr = json.getString("HRK");
            HRK.usdDelta = parseRate(hrkStr);

            String hufStr = json.getString("HUF");
            HUF.usdDelta = parseRate(hufStr);

            String idrStr = json.getString("IDR");
            IDR.usdDelta = parseRate(idrStr);

            String ilsStr = json.getString("ILS");
            ILS.usdDelta = parseRate(ilsStr);

            String inrStr = json.getString("INR");
            INR.usdDelta = parseRate(inrStr);

            String jpyStr = json.getString("JPY");
            JPY.usdDelta = parseRate(jpyStr);

            String krwStr = json.getString("KRW");
            KRW.usdDelta = parseRate(krwStr);

            String mxnStr = json.getString("MXN");
            MXN.usdDelta = parseRate(mxnStr);

            String myrStr = json.getString("MYR");
            MYR.usdDelta = parseRate(myrStr);

            String nokStr = json.getString("NOK");
            NOK.usdDelta = parseRate(nokStr);

            String nzdStr = json.getString("NZD");
            NZD.usdDelta = parseRate(nzdStr);

            String phpStr = json.getString("PHP");
            PHP.usdDelta = parseRate(phpStr);

            String plnStr = json.getString("PLN");
            PLN.usdDelta = parseRate(plnStr);

            String ronStr = json.getString("RON");
            RON.usdDelta = parseRate(ronStr);

            String rubStr = json.getString("RUB");
            RUB.usdDelta = parseRate(rubStr);

            String sekStr = json.getString("SEK");
            SEK.usdDelta = parseRate(sekStr);

            String sgdStr = json.getString("SGD");
            SGD.usdDelta = parseRate(sgdStr);

            String thbStr = json.getString("THB");
            THB.usdDelta = parseRate(thbStr);

            String tryStr = json.getString("TRY");
            TRY.usdDelta = parseRate(tryStr);

            String zarStr = json.getString("ZAR");
            ZAR.usdDelta = parseRate(zarStr);

            // EUR is read last, so it is the first rate left unchanged when any earlier key is
            // missing.
            String eurStr = json.getString("EUR");
            EUR.usdDelta = parseRate(eurStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Double.parseDouble accepts forms such as "1.35", " 1.35 " or "1e3", but throws
     * NumberFormatException for text that is not a number. That exception is not a JSONException,
     * so it passes out of updatesCurrencies to its caller.
     */
    private static double parseRate(String rate) {
        return Double.parseDouble(rate);
    }

    /**
     * Matches the code exactly and case-sensitively against the nested class names, so "EUR" finds
     * EUR but "eur" returns null. The result is a raw Pair: first holds the String sign and second
     * the rate boxed as a Double, so callers must cast both. The rate is read at call time, so a
     * Pair fetched before updatesCurrencies runs carries 0.0 for any code but USD and does not
     * change later.
     */
    public static Pair getCurrencySign(String currencyEnum) {
        // A null code throws NullPointerException here, because equals is called on the argument.
        if (currencyEnum.equals(USD.class.getSimpleName())) {
            // updatesCurrencies never writes USD.usdDelta, so this gives 1.0 unless other code
            // assigns the public field.
            return new Pair<>(USD.sign, USD.usdDelta);
        } else if (currencyEnum.equals(AUD.class.getSimpleName())) {
            return new Pair<>(AUD.sign, AUD.usdDelta);
        } else if (currencyEnum.equals(BGN.class.getSimpleName())) {
            return new Pair<>(BGN.sign, BGN.usdDelta);
        } else if (currencyEnum.equals(BRL.class.getSimpleName())) {
            return new Pair<>(BRL.sign, BRL.usdDelta);
        } else if (currencyEnum.equals(CAD.class.getSimpleName())) {
            return new Pair<>(CAD.sign, CAD.usdDelta);
        } else if (currencyEnum.equals(CHF.class.getSimpleName())) {
            return new Pair<>(CHF.sign, CHF.usdDelta);
        } else if (currencyEnum.equals(CNY.class.getSimpleName())) {
            return new Pair<>(CNY.sign, CNY.usdDelta);
        } else if (currencyEnum.equals(CZK.class.getSimpleName())) {
            return new Pair<>(CZK.sign, CZK.usdDelta);
        } else if (currencyEnum.equals(DKK.class.getSimpleName())) {
            return new Pair<>(DKK.sign, DKK.usdDelta);
        } else if (currencyEnum.equals(GBP.class.getSimpleName())) {
            return new Pair<>(GBP.sign, GBP.usdDelta);
        } else if (currencyEnum.equals(HKD.class.getSimpleName())) {
            return new Pair<>(HKD.sign, HKD.usdDelta);
        } else if (currencyEnum.equals(HRK.class.getSimpleName())) {
            return new Pair<>(HRK.sign, HRK.usdDelta);
        } else if (currencyEnum.equals(HUF.class.getSimpleName())) {
            return new Pair<>(HUF.sign, HUF.usdDelta);
        } else if (currencyEnum.equals(IDR.class.getSimpleName())) {
            return new Pair<>(IDR.sign, IDR.usdDelta);
        } else if (currencyEnum.equals(ILS.class.getSimpleName())) {
            return new Pair<>(ILS.sign, ILS.usdDelta);
        } else if (currencyEnum.equals(INR.class.getSimpleName())) {
            return new Pair<>(INR.sign, INR.usdDelta);
        } else if (currencyEnum.equals(JPY.class.getSimpleName())) {
            return new Pair<>(JPY.sign, JPY.usdDelta);
        } else if (currencyEnum.equals(KRW.class.getSimpleName())) {
            return new Pair<>(KRW.sign, KRW.usdDelta);
        } else if (currencyEnum.equals(MXN.class.getSimpleName())) {
            return new Pair<>(MXN.sign, MXN.usdDelta);
        } else if (currencyEnum.equals(MYR.class.getSimpleName())) {
            return new Pair<>(MYR.sign, MYR.usdDelta);
        } else if (currencyEnum.equals(NOK.class.getSimpleName())) {
            return new Pair<>(NOK.sign, NOK.usdDelta);
        } else if (currencyEnum.equals(NZD.class.getSimpleName())) {
            return new Pair<>(NZD.sign, NZD.usdDelta);
        } else if (currencyEnum.equals(PHP.class.getSimpleName())) {
            return new Pair<>(PHP.sign, PHP.usdDelta);
        } else if (currencyEnum.equals(PLN.class.getSimpleName())) {
            return new Pair<>(PLN.sign, PLN.usdDelta);
        } else if (currencyEnum.equals(RON.class.getSimpleName())) {
            return new Pair<>(RON.sign, RON.usdDelta);
        } else if (currencyEnum.equals(RUB.class.getSimpleName())) {
            return new Pair<>(RUB.sign, RUB.usdDelta);
        } else if (currencyEnum.equals(SEK.class.getSimpleName())) {
            return new Pair<>(SEK.sign, SEK.usdDelta);
        } else if (currencyEnum.equals(SGD.class.getSimpleName())) {
            return new Pair<>(SGD.sign, SGD.usdDelta);
        } else if (currencyEnum.equals(TRY.class.getSimpleName())) {
            return new Pair<>(TRY.sign, TRY.usdDelta);
        } else if (currencyEnum.equals(ZAR.class.getSimpleName())) {
            return new Pair<>(ZAR.sign, ZAR.usdDelta);
        } else if (currencyEnum.equals(EUR.class.getSimpleName())) {
            return new Pair<>(EUR.sign, EUR.usdDelta);
        } else if (currencyEnum.equals(THB.class.getSimpleName())) {
            return new Pair<>(THB.sign, THB.usdDelta);
        }
        // Reached for any unmatched string; callers must check for null before reading first or
        // second.
        return null;
    }

    /**
     * The base currency; its sign and rate are set here, and no method in this class changes them.
     */
    public static class USD {
        public static String sign = "$";
        public static double usdDelta = 1.0D;  // we use USD as base val 1.0x
    }

    public static class AUD {
        public static String sign = "A$";  // Australian Dollar
        /**
         * Stays at the default 0.0 until updatesCurrencies assigns it, so converting with it
         * before an update gives zero.
         */
        public static double usdDelta;
    }

    public static class BGN {
        public static String sign = "лв";  // Bulgarian lev
        public static double usdDelta;
    }

    public static class BRL {
        public static String sign = "R$"; // Brazilian Real
        public static double usdDelta;
    }

    public static class CAD {
        public static String sign = "C$"; // Canadian Dollar
        public static double usdDelta;
    }

    public static class CHF {
        public static String sign = "Fr"; // Swiss Franc
        public static double usdDelta;
    }

    public static class CNY {
        /**
         * Shares the ¥ sign with JPY, so a sign alone cannot tell the two apart; look them up by
         * code.
         */
        public static String sign = "¥"; // Chinese Yuan
        public static double usdDelta;
    }

    public static class CZK {
        public static String sign = "Kč"; // Czech Koruna
        public static double usdDelta;
    }

    public static class DKK {
        /**
         * DKK, NOK and SEK all use kr; only the code tells them apart.
         */
        public static String sign = "kr"; // Danish Kroner
        public static double usdDelta;
    }

    public static class GBP {
        public static String sign = "£"; // Pound sterling
        public static double usdDelta;
    }

    public static class HKD {
        public static String sign = "HK$"; // Hong Kong Dollar
        public static double usdDelta;
    }

    public static class HRK {
        public static String sign = "kn"; // Kuna - Croatia
        public static double usdDelta;
    }

    public static class HUF {
        public static String sign = "Ft"; // Hungarian Forints
        public static double usdDelta;
    }

    public static class IDR {
        public static String sign = "Rp"; // Indonesian Rupiah
        public static double usdDelta;
    }

    public static class ILS {
        public static String sign = "₪"; // Shekels
        public static double usdDelta;
    }

    public static class INR {
        public static String sign = "₹"; // Indian Rupee
        public static double usdDelta;
    }

    public static class JPY {
        public static String sign = "¥"; // Japanese Yen
        public static double usdDelta;
    }

    public static class KRW {
        public static String sign = "₩"; // South Korean Won
        public static double usdDelta;
    }

    public static class MXN {
        public static String sign = "Mex$"; // Mexican Peso
        public static double usdDelta;
    }

    public static class MYR {
        public static String sign = "RM"; // Malaysian Ringgit
        public static double usdDelta;
    }

    public static class NOK {
        public static String sign = "kr"; // Norwegian Krone
        public static double usdDelta;
    }

    public static class NZD {
        public static String sign = "NZ$"; // New Zealand Dollar
        public static double usdDelta;
    }

    public static class PHP {
        public static String sign = "₱"; // Philippine Peso
        public static double usdDelta;
    }

    public static class PLN {
        public static String sign = "zł"; // Polish Zloty
        public static double usdDelta;
    }

    public static class RON {
        public static String sign = "lei"; // Romanian Leu
        public static double usdDelta;
    }

    public static class RUB {
        public static String sign = "₽"; // Russian Rouble
        public static double usdDelta;
    }

    public static class SEK {
        public static String sign = "kr"; // Swedish Krona
        public static double usdDelta;
    }

    public static class SGD {
        public static String sign = "S$"; // Singapore Dollar
        public static double usdDelta;
    }

    public static class TRY {
        public static String sign = "₺"; // Turkish Lira
        public static double usdDelta;
    }

    public static class ZAR {
        public static String sign = "R"; // South African rand
        public static double usdDelta;
    }

    public static class EUR {
        public static String sign = "€"; // Euro
        public static double usdDelta;
    }

    public static class THB {
        /**
         * Declared after EUR, but getCurrencySign finds classes by name, so declaration order does
         * not affect lookups.
         */
        public static String sign = "฿"; // Thai Baht
        public static double usdDelta;
    }
}
