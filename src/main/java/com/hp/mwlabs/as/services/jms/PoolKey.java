/*
 * Immutable composite key over an id, type, auth type, user and password, meant for hash-based
 * lookup. A null user or password becomes an empty string, so a key built with null equals one
 * built with an empty string. toString masks the password.
 */
package com.hp.mwlabs.as.services.jms;

public class PoolKey {
    private String m_id = "";
    private String m_type = "";
    private String m_authType = "";
    private String m_user = "";
    private String m_password = "";
    private int m_hashCode = 0;
   
    public PoolKey(String id, String type, String authType, String user, String password) {
        m_id = id;
        m_type = type;
        m_authType = authType;
        m_user = (user == null) ? "" : user;
        m_password = (password == null) ? "" : password;
        
        StringBuffer buf = new StringBuffer();
        // The hash is computed once from the plain concatenation, so ("ab","c",...) and
        // ("a","bc",...) share a hash yet are unequal under equals; this is a legal collision.
        m_hashCode = buf.append(m_id).append(m_type).append(m_authType).append(m_user).append(m_password).toString().hashCode();
    }
    
    public String getId() { return m_id; }
    public String getType() { return m_type; }
    public String getAuthType() { return m_authType; }
    public String getUser() { return m_user; }
    public String getPassword() { return m_password; }
    
    public int hashCode() { return m_hashCode; }
    
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof PoolKey) {
            PoolKey poolObj = (PoolKey)obj;
            // Compares all five fields with String.equals, which stays consistent with the hash
            // built from the same fields.
            return m_id.equals(poolObj.getId()) &&
                   m_type.equals(poolObj.getType()) &&
                   m_authType.equals(poolObj.getAuthType()) &&
                   m_user.equals(poolObj.getUser()) &&
                   m_password.equals(poolObj.getPassword());
        }
        return false;
    }
    
    public String toString() {
        return new StringBuffer().append("PoolKey[ id=").append(m_id).append(", type=").append(m_type).
                                  append(", authType=").append(m_authType).append(", user=").append(m_user).
                                  append(", password=").append("****").append("]").toString();
    }
}
