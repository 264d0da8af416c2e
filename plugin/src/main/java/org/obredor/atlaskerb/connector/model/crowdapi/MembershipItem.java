/*
 * Mutable pairing of a name with a UserCollection. The no-argument constructor leaves the name
 * null and gives each item its own empty collection, so getUserCollection stays non-null unless
 * null is passed in.
 */
package org.obredor.atlaskerb.connector.model.crowdapi;

public class MembershipItem {

    private String name;
    private UserCollection userCollection = new UserCollection();

    public MembershipItem() {
        // with default values
    }

    public MembershipItem(String name, UserCollection userCollection) {
        this.name = name;
        this.userCollection = userCollection;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserCollection getUserCollection() {
        return userCollection;
    }

    public void setUserCollection(UserCollection userCollection) {
        this.userCollection = userCollection;
    }
}
