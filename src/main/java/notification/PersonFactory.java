package notification;

import android.app.Person;

public final class PersonFactory {
    private PersonFactory() {
    }

    public static Person.Builder create() {
        return new Person.Builder();
    }
}
