package model;

/**
 * One row of the language list: the language's name, its code (as stored in "selected_language"),
 * a flag drawable and a short text in that language.
 */
public class LanguageItem {
    private String languageName;
    private String languageCode;
    private int flag;
    private String languageText;

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getLanguageText() {
        return languageText;
    }

    public void setLanguageText(String languageText) {
        this.languageText = languageText;
    }
}
