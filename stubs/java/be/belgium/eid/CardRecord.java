// Part of the eID middleware stand-in: the fields of a record read from the card in the reader (see eidlib).
package be.belgium.eid;

import java.util.Properties;

abstract class CardRecord
{
    final Properties fields = new Properties();

    String field(String name)
    {
        return fields.getProperty(name, "");
    }
}
