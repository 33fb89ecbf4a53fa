/*
 * Holds one delivery area in plain fields that callers fill through the setters after the
 * no-argument constructor and read back through the getters, with no checks or conversion between
 * them.
 */
package in.melvarel;

/**
 * One row of the delivery_areas table.
 */
public class DeliveryArea {

    /**
     * Package-private, so code in this package can also use these fields directly; id stays 0 and
     * each string stays null until its setter runs.
     */
    int id;
    String objectId;
    String name;
    String identifier;
    String city;
    String state;

    public DeliveryArea() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getId() {
        return id;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }
}
