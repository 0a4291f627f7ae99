/*
 * Supplies one value per case index when invoked, so holders such as EmbeddedWalletConfig (index
 * 0) and EmbeddedWalletMode (index 1) can put off building serializers until first use. The index
 * is fixed at construction, and each invoke runs its case again, so cases that build objects
 * return a fresh one every time. Values include enum and sealed-class serializers, resource
 * descriptors paired with their path annotations, and empty containers.
 */
package app.config;

import B1.N_2;

import E1.A_2;
import E1.B_2;
import E1.r0_2;
import E1.s0_2;
import E1.t0_2;

import M1.C;
import M1.E_2;
import M1.F;
import M1.H_2;
import M1.J;
import M1.K_2;
import M1.M_2;
import M1.P_2;
import M1.Q_2;
import M1.T_2;
import M1.U_2;
import M1.q_2;
import M1.s_2;
import M1.v_2;
import M1.y_2;

import app.serial.types.a0_2;
import app.serial.types.n0_2;
import app.serial.types.z_2;

import j3.u_2;
import j3.x_2;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SealedClassSerializer;

import n3.r_2;

import u2.p_2;

// Lazily produces the value selected by caseIndex.
public final class ValueFactory implements Function0 {
    /**
     * Set at construction and never changed; indices above 28 or below 0 fall to the default case.
     */
    public final int caseIndex;

    public ValueFactory(int index) {
        this.caseIndex = index;
    }

    @Override
    public final Object invoke() {
        switch(this.caseIndex) {
            case 0:
                // Delegates to the mode companion, which resolves through the lazy value created
                // with index 1.
                return EmbeddedWalletMode.Companion.serializer();
            case 1:
                // Serial names map to EmbeddedWalletMode constants by position, so
                // LegacyEmbeddedWalletsOnly is written as legacy-embedded-wallets-only; reordering
                // the enum or this array changes the encoded values. No constant gets extra
                // annotations.
                return a0_2.e(
                        "io.privy.appconfig.EmbeddedWalletMode", EmbeddedWalletMode.values(),
                        new String[]{"legacy-embedded-wallets-only", "user-controlled-server-wallets-only"},
                        new Annotation[][]{null, null});
            case 2:
                return "";
            case 3:
                return p_2.a;
            case 4:
                // Each resource case pairs an a singleton with a class name in a z_2 and stores
                // the path annotations in its c field; here the path is sessions/logout.
                B_2 registryResource = B_2.a;
                java.lang.annotation.Annotation[] annotations = {new t0_2(0, "sessions/logout")};
                z_2 factoryValueType = new z_2(registryResource, "io.privy.auth.internal.LogoutSessionResource");
                factoryValueType.c = u2.g_2.w0(annotations);
                return factoryValueType;
            case 5:
                r0_2 registryResource2 = r0_2.a;
                java.lang.annotation.Annotation[] annotations2 = {new t0_2(0, "sessions")};
                z_2 factoryValueType2 = new z_2(registryResource2, "io.privy.auth.internal.RefreshSessionResource");
                factoryValueType2.c = u2.g_2.w0(annotations2);
                return factoryValueType2;
            case 6:
                s0_2 registryResource3 = s0_2.a;
                java.lang.annotation.Annotation[] annotations3 = {new t0_2(0, "users/me")};
                z_2 factoryValueType3 = new z_2(registryResource3, "io.privy.auth.internal.RefreshUserResource");
                factoryValueType3.c = u2.g_2.w0(annotations3);
                return factoryValueType3;
            case 7:
                return a.a_2.E(new N_2(2));
            case 8:
                // Reads all A_2 constants; the values array must not be null.
                A_2[] values = A_2.values();
                Intrinsics.checkNotNullParameter(values, "values");
                return new z_2("io.privy.auth.internal.LoginMethod", values);
            case 9:
                // SealedClassSerializer matches subclasses and serializers by array position, so
                // both arrays must keep the same length and order; the result is wrapped in an
                // i3.d with 0.
                KClass superclass = Reflection.getOrCreateKotlinClass(F.class);
                KClass[] subclasses = {Reflection.getOrCreateKotlinClass(M1.d.class), Reflection.getOrCreateKotlinClass(M1.g_2.class), Reflection.getOrCreateKotlinClass(M1.j_2.class), Reflection.getOrCreateKotlinClass(M1.m_2.class), Reflection.getOrCreateKotlinClass(M1.p_2.class), Reflection.getOrCreateKotlinClass(s_2.class), Reflection.getOrCreateKotlinClass(v_2.class), Reflection.getOrCreateKotlinClass(M1.y_2.class), Reflection.getOrCreateKotlinClass(M1.B_2.class), Reflection.getOrCreateKotlinClass(E_2.class)};
                KSerializer[] serializers = {M1.b_2.a, M1.e_2.a, M1.h_2.a, M1.k_2.a, M1.n_2.a, q_2.a, M1.t.a, M1.w_2.a, M1.z_2.a, C.a};
                java.lang.annotation.Annotation[] classAnnotations = {};
                SealedClassSerializer sealedSerializer = new SealedClassSerializer("io.privy.auth.session.LinkedAccountResponse", superclass, subclasses, serializers, classAnnotations);
                return new i3.d(sealedSerializer, 0);
            case 10:
                KClass superclass2 = Reflection.getOrCreateKotlinClass(U_2.class);
                // Four subclasses are paired with four serializers by position, as in case 9.
                KClass[] subclasses2 = {Reflection.getOrCreateKotlinClass(J.class), Reflection.getOrCreateKotlinClass(M_2.class), Reflection.getOrCreateKotlinClass(P_2.class), Reflection.getOrCreateKotlinClass(T_2.class)};
                KSerializer[] serializers2 = {H_2.a, K_2.a, M1.N_2.a, Q_2.a};
                java.lang.annotation.Annotation[] classAnnotations2 = {};
                SealedClassSerializer sealedSerializer2 = new SealedClassSerializer("io.privy.auth.session.MfaMethodResponse", superclass2, subclasses2, serializers2, classAnnotations2);
                return new i3.d(sealedSerializer2, 0);
            case 11:
                return new p1.d();
            case 12:
                n3.q_2 builder = new n3.q_2();
                return new r_2(builder);
            case 13:
                n0_2 keySerializer = n0_2.a;
                KSerializer valueSerializer = m0.a_2.N(keySerializer);
                // The value serializer comes from applying m0.a_2.N to the key serializer, n0_2.a.
                return new i3.F(keySerializer, valueSerializer, 1);
            case 14:
                return t2.v_2.a;
            case 15:
                KClass superclass3 = Reflection.getOrCreateKotlinClass(i2.h_2.class);
                KClass[] subclasses3 = {Reflection.getOrCreateKotlinClass(i2.c_2.class), Reflection.getOrCreateKotlinClass(i2.n_2.class), Reflection.getOrCreateKotlinClass(i2.t.class)};
                KSerializer[] serializers3 = {i2.a_2.a, i2.l_2.a, i2.r_2.a};
                java.lang.annotation.Annotation[] classAnnotations3 = {};
                // Unlike cases 9 and 10, this sealed serializer is returned without an i3.d
                // wrapper.
                return new SealedClassSerializer("io.privy.wallet.rpc.RpcRequestInfo", superclass3, subclasses3, serializers3, classAnnotations3);
            case 16:
                // Names pair with c2.b_2 constants by position: the first constant is ethereum,
                // the second solana.
                return a0_2.e(
                        "io.privy.wallet.ChainType", c2.b_2.values(), new String[]{"ethereum", "solana"}, new Annotation[][]{null, null});
            case 17:
                // Container cases return a new empty collection on every invoke, so no two callers
                // share one.
                return new LinkedHashMap();
            case 18:
                g2.d elementSerializer = g2.d.a;
                return new i3.d(elementSerializer, 0);
            case 19:
                h2.w_2 registryResource4 = h2.w_2.a;
                // Variant 1 of ResourceAnnotation supplies the path wallets/authenticate.
                java.lang.annotation.Annotation[] annotations4 = {new ResourceAnnotation(1)};
                z_2 factoryValueType4 = new z_2(registryResource4, "io.privy.wallet.nativesigner.WalletAuthenticateResource");
                factoryValueType4.c = u2.g_2.w0(annotations4);
                return factoryValueType4;
            case 20:
                return new ArrayList();
            case 21:
                return new ArrayList();
            case 22:
                n0_2 elementSerializer2 = n0_2.a;
                return new i3.d(elementSerializer2, 0);
            case 23:
                return j3.E_2.b;
            case 24:
                return x_2.b;
            case 25:
                return u_2.b;
            case 26:
                return j3.B_2.b;
            case 27:
                return j3.h_2.b;
            case 28:
                n2.a_2 registryResource5 = n2.a_2.a;
                // Unlike the session cases, this t0_2 is built with 1 rather than 0.
                java.lang.annotation.Annotation[] annotations5 = {new t0_2(1, "wallets")};
                z_2 factoryValueType5 = new z_2(registryResource5, "io.privy.wallet.walletApi.RealWalletApiRepository.WalletCreateResource");
                factoryValueType5.c = u2.g_2.w0(annotations5);
                return factoryValueType5;
            default:
                // Any unlisted index lands here, using n0_2.a for both keys and values.
                n0_2 entrySerializer = n0_2.a;
                return new i3.F(entrySerializer, entrySerializer, 1);
        }
    }
}
