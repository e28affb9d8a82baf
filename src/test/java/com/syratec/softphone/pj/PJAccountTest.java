/*
 * Tests account registration, modification, unregistration and the choice of default account
 * against a local Registrar. The handler turns each registration callback into a string in events,
 * and expect takes them in order with a 5-second wait for each. The account helper creates the
 * registrar, the softphone and a loopback transport, and points the account's registration URI at
 * the registrar. The expected expirations are half of each requested timeout, so 300 gives 150,
 * 100 gives 50 and 60 gives 30.
 */
package com.syratec.softphone.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.syratec.softphone.Account;
import com.syratec.softphone.AccountConf;
import com.syratec.softphone.AccountManager;
import com.syratec.softphone.CredInfo;
import com.syratec.softphone.CredInfo.DataType;
import com.syratec.softphone.RegistrationHandler;
import com.syratec.softphone.SipStatusCode;
import com.syratec.softphone.Transport;
import com.syratec.softphone.TransportConf;
import com.syratec.softphone.TransportType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class PJAccountTest
{
    /**
     * Handler callbacks add from softphone threads while the test thread polls, hence a blocking
     * queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private PJSoftphone phone;
    private Registrar registrar;

    /**
     * Not final, so a test can swap in its own handler before calling account, which passes it to
     * the softphone.
     */
    private RegistrationHandler handler = new RegistrationHandler()
    {
        @Override
        public void onRegistrationStarted(Account account)
        {
            events.add(account + " started");
        }

        @Override
        public void onUnregistrationStarted(Account account)
        {
            events.add(account + " unregistering");
        }

        @Override
        public void onRegistrationState(Account account, SipStatusCode code, String reason, int expiration)
        {
            // Events read as "account code reason expiration", for example "... 200 OK 150".
            events.add(account + " " + ((PJSipStatusCode)code).getCode() + " " + reason + " " + expiration);
        }
    };

    @After
    public void tearDown() throws Exception
    {
        if (phone != null)
        {
            phone.stop();
        }
        if (registrar != null)
        {
            registrar.close();
        }
    }

    private Account account(boolean overTcp, String password, AccountConf.Builder conf) throws Exception
    {
        // The registrar is created first because its port goes into the registration URI below.
        registrar = new Registrar(overTcp, password);
        phone = Registrar.softphone(handler);
        Transport t = phone.getTransportManager().openTransport(overTcp ? TransportType.TCP : TransportType.UDP,
                new TransportConf.Builder(0, 0).boundAddr("127.0.0.1").build());
        // The ";transport=tcp" parameter sends the REGISTER over TCP when a TCP transport is used.
        conf.regUri("sip:127.0.0.1:" + registrar.port + (overTcp ? ";transport=tcp" : "")).sipTransport(t);
        return phone.getAccountManager().addAccount(conf.build());
    }

    private static AccountConf.Builder alice(String password)
    {
        return new AccountConf.Builder("sip:alice@127.0.0.1").regTimeout(300)
                .addCredential(new CredInfo("*", "digest", "alice", DataType.PLAIN_PASSWD, password));
    }

    private void expect(String... expected) throws InterruptedException
    {
        for (String e : expected)
        {
            // poll returns null after 5 seconds, so a missing event fails as a mismatch against
            // null.
            assertEquals(e, events.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void registersModifiesAndUnregistersWithDigest() throws Exception
    {
        Account a = account(false, "secret", alice("secret"));
        a.register();
        expect(a + " started", a + " 200 OK 150");
        // The first REGISTER carries no Authorization, since digest credentials are sent only
        // after a challenge, and the second request carries the configured Expires of 300.
        assertEquals(null, Registrar.header(registrar.requests.take(), "Authorization"));
        assertEquals("300", Registrar.header(registrar.requests.take(), "Expires"));

        // Modifying with a new timeout and a new transport registers again, which reports a fresh
        // "started".
        a.modify(alice("secret").regTimeout(100).regUri("sip:127.0.0.1:" + registrar.port).sipTransport(phone.getTransportManager().openTransport(
                TransportType.UDP, new TransportConf.Builder(0, 0).boundAddr("127.0.0.1").build())).build());
        expect(a + " started", a + " 200 OK 50");

        a.unregister();
        // Unregistering reports expiration 0.
        expect(a + " unregistering", a + " 200 OK 0");
        a.deleteAccount();
        // A deleted account refuses further calls with an exception.
        assertThrows(PJSoftphoneException.class, a::register);
    }

    @Test
    public void wrongPasswordIsForbidden() throws Exception
    {
        Account a = account(false, "secret", alice("wrong"));
        a.register();
        expect(a + " started", a + " 403 Forbidden 0");
    }

    @Test
    public void registersOnCreationOverTcpWithHashedDigest() throws Exception
    {
        // A hashed digest credential is the MD5 of "user:realm:password", with "test" as the realm
        // given to CredInfo.
        String ha1 = Registrar.md5("bob:test:pw");
        // registerOnCreation makes addAccount start registration itself, without a register call,
        // and the address may carry a display name.
        Account a = account(true, "pw", new AccountConf.Builder("\"Bob\" <sip:bob@127.0.0.1>")
                .addCredential(new CredInfo("test", "digest", "bob", DataType.HASHED_DIGEST, ha1))
                .registerOnCreation(true).regTimeout(60));
        expect(a + " started", a + " 200 OK 30");
        a.deleteAccount();
        // Deleting a registered account unregisters it, and the last request sent has Expires 0.
        expect(a + " unregistering", a + " 200 OK 0");
        String[] requests = registrar.requests.toArray(new String[0]);
        assertEquals("0", Registrar.header(requests[requests.length - 1], "Expires"));
    }

    @Test
    public void unregistrationGivesUpAfterUnregTimeout() throws Exception
    {
        // A registrar created with a null password; the expected 408 shows unregistration giving
        // up.
        Account a = account(false, null, alice("secret").unregTimeout(300));
        a.unregister();
        expect(a + " unregistering", a + " 408 Request Timeout 0");
    }

    /**
     * The timeout turns a deadlock into a failure: the handler calls setDefault on its own account
     * from the callback thread while another thread is already inside setDefault, and both calls
     * must return.
     */
    @Test(timeout = 30000)
    public void handlerCallsItsAccountWhileAnotherThreadDoes() throws Exception
    {
        handler = new RegistrationHandler()
        {
            @Override
            public void onRegistrationStarted(Account account)
            {
            }

            @Override
            public void onUnregistrationStarted(Account account)
            {
            }

            @Override
            public void onRegistrationState(Account account, SipStatusCode code, String reason, int expiration)
            {
                Thread other = new Thread(() -> events.add(setDefault(account)));
                other.start();
                try
                {
                    // the other thread holds the account's lock while it waits for the engine
                    Thread.sleep(300);
                    events.add(setDefault(account));
                    other.join();
                }
                catch (InterruptedException e)
                {
                    events.add(e.toString());
                }
            }
        };
        account(false, "secret", alice("secret")).register();
        expect("returned", "returned");
    }

    /**
     * Returns the exception text instead of throwing, so a failure shows in the event comparison.
     */
    private static String setDefault(Account account)
    {
        try
        {
            account.setDefault();
            return "returned";
        }
        catch (Exception e)
        {
            return e.toString();
        }
    }

    @Test
    public void defaultAccountMovesWithSetDefaultAndDelete() throws Exception
    {
        // No registrar and no registration handler are needed to test the default account.
        phone = Registrar.softphone(null);
        AccountManager m = phone.getAccountManager();
        // With no accounts getDefault throws; the first account added becomes the default, and
        // deleting the default falls back to the one that remains.
        assertThrows(PJSoftphoneException.class, m::getDefault);
        Account a = m.addAccount(new AccountConf.Builder("sip:a@127.0.0.1").build());
        Account b = m.addAccount(new AccountConf.Builder("sip:b@127.0.0.1").build());
        assertEquals(a, m.getDefault());
        b.setDefault();
        assertEquals(b, m.getDefault());
        b.deleteAccount();
        assertEquals(a, m.getDefault());
        a.deleteAccount();
        assertThrows(PJSoftphoneException.class, m::getDefault);
    }
}
