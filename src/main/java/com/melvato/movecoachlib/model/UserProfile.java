/*
 * Holds the signed-in user's account, coach and display settings, loaded from a Gson JsonObject
 * whose short server keys (such as "First" or "uid") map onto public string fields. The same JSON
 * object also feeds a Race for the goal race. toJsonObject writes the race's properties and the
 * user keys back into one flat object, so toString output can be parsed again by the String
 * constructor. Profiles can also be copied field by field or through a Parcel, whose read order
 * must match writeToParcel exactly.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class UserProfile implements Parcelable
{
    private static final String TAG = "UserProfile";

    public String userToken;
    public String userId;
    public String email;
    public String firstName;
    public String lastName;
    public String city;
    public String country;
    public String gender;
    public String dateOfBirth;
    public String image;
    public String displayUnits;
    public String athleteType;
    public String facebookUser;
    public String facebookId;
    public String facebookToken;
    public String athleteId;
    public String coachName;
    public String coachImage;
    public String coachFullName;
    public String showProfile;

    /**
     * Compared exactly (case-sensitive) by useMetric and isPrivateProfile; the athlete types also
     * decide which free workout kind ScheduledWorkout builds.
     */
    public static final String DISPLAY_UNITS_KILOMETERS = "Kilometers";
    public static final String DISPLAY_UNITS_MILES = "Miles";
    public static final String ATHLETE_TYPE_RUNNER = "Runner";
    public static final String ATHLETE_TYPE_CYCLIST = "Cyclist";
    public static final String ATHLETE_TYPE_SWIMMER = "Swimmer";
    public static final String ATHLETE_TYPE_WALKER = "Walker";
    public static final String ATHLETE_TYPE_OTHER = "Other";
    public static final String SHOW_PROFILE_PRIVATE="Private";
    public static final String SHOW_PROFILE_PUBLIC="Public";

    /**
     * Built from the same JSON object as the user, so race keys and user keys share one namespace.
     */
    public Race goalRace;

    /**
     * A userToken passed here takes precedence over any "userToken" key in the JSON;
     * SafeJsonObject performs the per-key reads.
     */
    public UserProfile(String userToken, JsonObject json)
    {
        this.userToken = userToken;

        SafeJsonObject safeUser = new SafeJsonObject(json);

        userId = safeUser.getString("guid");
        email = safeUser.getString("Email");
        firstName = safeUser.getString("First");
        lastName = safeUser.getString("Last");
        city = safeUser.getString("City");
        country= safeUser.getString("Country");
        gender = safeUser.getString("Gender");
        dateOfBirth = safeUser.getString("DOB");
        image = safeUser.getString("Image");
        displayUnits = safeUser.getString("displayUnits");
        athleteType = safeUser.getString("athleteType");
        facebookUser = safeUser.getString("fbUser");
        facebookId= safeUser.getString("fbId");
        facebookToken = safeUser.getString("fbToken");
        athleteId= safeUser.getString("uid");
        showProfile = safeUser.getString("showprofile");
        coachName = safeUser.getString("coachName");
        coachImage = safeUser.getString("coachImage");
        coachFullName = safeUser.getString("coachFullName");
        // Race reads the whole user JSON, not a nested object. toJsonObject relies on this by
        // starting from the race's JSON.
        goalRace = new Race(json);
    }

    public UserProfile(JsonObject json) {
        // Takes the token from the JSON itself, which toJsonObject writes, so a saved profile
        // restores its token.
        this(SafeJsonObject.getString(json, "userToken"), json);
    }

    public UserProfile(String json) {
        // Gson's getAsJsonObject throws if the text is not a JSON object.
        this(new JsonParser().parse(json).getAsJsonObject());
    }

    /**
     * Copies the string references, which is enough since strings are immutable, and makes a new
     * Race so the copy does not share the goal race object.
     */
    public UserProfile(UserProfile that) {
        this.userToken = that.userToken;
        this.userId = that.userId;
        this.email = that.email;
        this.firstName = that.firstName;
        this.lastName = that.lastName;
        this.city = that.city;
        this.country = that.country;

        this.gender = that.gender;
        this.dateOfBirth = that.dateOfBirth;
        this.image = that.image;
        this.displayUnits = that.displayUnits;
        this.athleteType = that.athleteType;
        this.facebookUser = that.facebookUser;
        this.facebookId = that.facebookId;
        this.facebookToken = that.facebookToken;
        this.showProfile = that.showProfile;
        this.athleteId =that.athleteId;
        this.coachFullName =that.coachFullName;
        this.coachImage=that.coachImage;
        this.coachName=that.coachName;

        goalRace = new Race(that.goalRace);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The goal race is written first and the strings follow. The Parcel constructor reads in
        // this exact order, so a new field must be added at the same position in both.
        dest.writeParcelable(goalRace, flags);
        dest.writeString(userToken);
        dest.writeString(userId);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(gender);
        dest.writeString(dateOfBirth);
        dest.writeString(image);
        dest.writeString(displayUnits);
        dest.writeString(athleteType);
        dest.writeString(facebookUser);
        dest.writeString(facebookId);
        dest.writeString(facebookToken);
        dest.writeString(athleteId);
        // coachImage comes before coachName here, unlike in toJsonObject; only the Parcel
        // constructor's read order has to match this sequence.
        dest.writeString(coachImage);
        dest.writeString(coachName);
        dest.writeString(coachFullName);
        dest.writeString(showProfile);
    }

    public UserProfile(Parcel in)
    {
        // Uses Race's class loader to rebuild the goal race.
        goalRace = in.readParcelable(Race.class.getClassLoader());
        userToken = in.readString();
        userId = in.readString();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        city = in.readString();
        country = in.readString();
        gender = in.readString();
        dateOfBirth = in.readString();
        image = in.readString();
        displayUnits = in.readString();
        athleteType = in.readString();
        facebookUser = in.readString();
        facebookId= in.readString();
        facebookToken = in.readString();
        athleteId= in.readString();
        coachImage=in.readString();
        coachName=in.readString();
        coachFullName=in.readString();
        showProfile= in.readString();
    }

    public static final Creator CREATOR = new Creator()
    {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        // Every string field must be non-null, since each one is compared by calling equals on
        // this object's value. goalRace takes no part in equality.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        UserProfile that = (UserProfile)obj;
        return (
            userToken.equals(that.userToken) &&
            userId.equals(that.userId) &&
            email.equals(that.email) &&
            firstName.equals(that.firstName) &&
            lastName.equals(that.lastName) &&
            city.equals(that.city) &&
            country.equals(that.country) &&

            gender.equals(that.gender) &&
            dateOfBirth.equals(that.dateOfBirth) &&
            image.equals(that.image) &&
            displayUnits.equals(that.displayUnits) &&
            athleteType.equals(that.athleteType) &&
            facebookUser.equals(that.facebookUser) &&
            facebookId.equals(that.facebookId) &&
            athleteId.equals(that.athleteId) &&
            facebookToken.equals(that.facebookToken) &&
            coachFullName.equals(that.coachFullName) &&
            coachName.equals(that.coachName) &&
            coachImage.equals(that.coachImage) &&
            showProfile.equals(that.showProfile));
    }

    @Override
    public int hashCode() {
        // XOR of the same twenty fields that equals compares, so equal profiles hash equally;
        // goalRace is left out here as well.
        return (userToken.hashCode() ^
            userId.hashCode() ^
            email.hashCode() ^
            firstName.hashCode() ^
            lastName.hashCode() ^
            city.hashCode() ^
            country.hashCode() ^
            gender.hashCode() ^
            dateOfBirth.hashCode() ^
            image.hashCode() ^
            displayUnits.hashCode() ^
            athleteType.hashCode() ^
            facebookUser.hashCode() ^
            facebookId.hashCode() ^
            facebookToken.hashCode() ^
            coachImage.hashCode() ^
            coachName.hashCode() ^
            coachFullName.hashCode() ^
            athleteId.hashCode() ^
            showProfile.hashCode());
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    public JsonObject toJsonObject()
    {
        // Race properties go in first, so any user key with the same name as a race key overwrites
        // the race value.
        JsonObject json = (goalRace != null) ? goalRace.toJsonObject() : new JsonObject();
        json.addProperty("userToken", userToken);
        json.addProperty("guid", userId);
        json.addProperty("Email", email);
        json.addProperty("First", firstName);
        json.addProperty("Last", lastName);
        json.addProperty("City", city);
        json.addProperty("Country", country);

        json.addProperty("Gender", gender);
        json.addProperty("DOB", dateOfBirth);
        json.addProperty("Image", image);
        json.addProperty("displayUnits", displayUnits);
        json.addProperty("athleteType", athleteType);
        json.addProperty("fbUser", facebookUser);
        json.addProperty("fbId", facebookId);
        json.addProperty("fbToken", facebookToken);
        json.addProperty("uid", athleteId);
        json.addProperty("coachName", coachName);
        json.addProperty("coachImage", coachImage);
        json.addProperty("coachFullName", coachFullName);
        json.addProperty("showprofile", showProfile);

        return json;
    }

    public boolean useMetric() {
        // Only the exact value "Kilometers" means metric; "Miles", any other text, or different
        // casing gives imperial.
        return (displayUnits.equals(DISPLAY_UNITS_KILOMETERS));
    }

    public boolean hasGoalRace() {
        // A race with an empty date counts as no goal race.
        return (goalRace != null && goalRace.date.length() > 0);
    }

    /**
     * Returns true only for the exact value "Private"; anything else counts as public.
     */
    public boolean isPrivateProfile(){ return (showProfile.equals(SHOW_PROFILE_PRIVATE)); }
}
