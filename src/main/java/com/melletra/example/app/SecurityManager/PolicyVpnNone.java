/*
 * VPN policy that always reports itself inactive, so no VPN is required.
 */
package com.melletra.example.app.SecurityManager;

class PolicyVpnNone implements IMapPolicy.IVpn
{
    @Override
    public boolean isActive() {
        return false;
    }
}
