/*
 * Date and time parameter: its mode selects date, time or both, and its format attribute drives
 * SimpleDateFormat for both formatting and parsing.
 */
package com.fenmeren.shared.definitions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ParameterDatetime extends Parameter {

    static final String TAG_NAME = "datetime-parameter";
    public enum Mode { datetime, date, time;
        public final boolean hasDate() { return this == datetime || this == date; }
        public final boolean hasTime() { return this == datetime || this == time; }
    }
    private static final String ATTR_MODE = "mode";
    private static final String ATTR_FORMAT = "format";

    public ParameterDatetime(Abs abs) { super(abs); }

    public final Mode mode() { return get_attr(ATTR_MODE, Mode.datetime); }
    public final String format() { return get_attr(ATTR_FORMAT, null); }
    /**
     * Returns null when no format is set, and the raw format when the calendar is null. Otherwise
     * the calendar's DAY_OF_WEEK (Sunday 1 to Saturday 7) replaces uu and then u before
     * formatting. On a Tuesday, "uu/dd" becomes "03/dd"; replacing u first would have produced
     * "33". The caller's calendar has its first day of week set to Sunday as a side effect.
     */
    public final String format(Calendar cal) {
        String fmt = format(); if (fmt == null) {
            return null;
        }
        if (cal == null) return fmt;
        //Definir primeiro dia da semana como domingo
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        //Inserir dia da semana (u = domingo a sábado (1 a 7) / uu = idem em 01 a 07;
        if (fmt != null) {
            final int day = cal.get(Calendar.DAY_OF_WEEK);
            fmt = fmt.replace("uu", String.format("%02d", day))
                    .replace("u", String.format("%d", day));
        }
        //Executar
        SimpleDateFormat form = new SimpleDateFormat(fmt);
        form.setCalendar(cal);
        return form.format(cal.getTime());
    }
    /**
     * Every u in the format is turned into S, the milliseconds pattern letter, before parsing. A
     * null format or null text returns null, and text that doesn't match throws.
     */
    public final Date parseDate(String text) throws Exception {
        String format = format(); if (format == null || text == null) return null;
        // u = S (ms)
        return new SimpleDateFormat(format.replace('u', 'S')).parse(text);
    }

    @Override
    protected final AllowedAttr getAllowedAttr() {
        AllowedAttr allow = super.getAllowedAttr();
        allow.add(ATTR_FORMAT);
        allow.add(ATTR_MODE);
        return allow;
    }

}
