package im.sum.data_types;

/**
 * A country of the country picker: its name and flag drawable.
 */
public class Country {

    private final String countryName;
    private final int countryFlag;

    public Country(String countryName, int countryFlag) {
        this.countryName = countryName;
        this.countryFlag = countryFlag;
    }

    public String getCountryName() {
        return countryName;
    }

    public int getCountryFlag() {
        return countryFlag;
    }
}
