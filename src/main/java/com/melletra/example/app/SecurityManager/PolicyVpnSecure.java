/*
 * VPN policy that always reports itself active, so a VPN is required.
 */
package com.melletra.example.app.SecurityManager;

class PolicyVpnSecure implements IMapPolicy.IVpn
{
    @Override
    public boolean isActive() {
        return true;
    }
}
