package galvano.smscodehelper.model;

import java.io.Serializable;

/**
 * An example SMS and the code in it; SmsRuleStore.prepare builds from them the pattern that finds
 * such a code in later messages.
 */
public class SmsRule implements Serializable {

    /**
     * A fixed serial version keeps rules.bin readable across builds while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String sms;

    private String code;

    /**
     * Null until SmsRuleStore.prepare runs. setSms and setCode leave it as it was, so prepare must
     * run again after them.
     */
    private String regExp;

    public SmsRule(String sms, String code) {
        this.sms = sms;
        this.code = code;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRegExp() {
        return regExp;
    }

    @Override
    public String toString() {
        // The rules list shows this text, and the tests compare against it.
        return sms + "\n" + code;
    }

    void setRegExp(String regExp) {
        this.regExp = regExp;
    }
}
