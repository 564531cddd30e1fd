package jp.garrerix.karumaruka;

/**
 * The purchase state. There is no store here, so it stays unpaid; only a test sets it.
 */
public class Authentication {

    public boolean bought = false;
}
