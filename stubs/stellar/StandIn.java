/*
 * Stand-in for the Stellar network's Horizon and Friendbot, which can't be reached here: one
 * network's ledger in memory, answering on 127.0.0.1 the calls that the EGG wallet makes through
 * the Stellar SDK. Transactions are decoded and their signatures checked with the SDK. It also pays
 * EGG from the issuer (POST /issue), standing in for the issuer's own payments. Offers rest on the
 * book; nothing matches them.
 * Start: mvn -B test-compile exec:java -Dexec.args="<port> '<network passphrase>'"
 */
package stellar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.stellar.sdk.AbstractTransaction;
import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeCreditAlphaNum4;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.ChangeTrustAsset;
import org.stellar.sdk.ChangeTrustOperation;
import org.stellar.sdk.CreateAccountOperation;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.ManageBuyOfferOperation;
import org.stellar.sdk.ManageSellOfferOperation;
import org.stellar.sdk.Network;
import org.stellar.sdk.Operation;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Price;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.xdr.DecoratedSignature;

public class StandIn {
    static final Asset EGG = new AssetTypeCreditAlphaNum4("EGG", "GCEYHMMJV4GKFG7CFLGO3DGNRSXN6LP6UXN7PSIL3JBPNKGPUVYE75LJ");
    static final Asset XLM = new AssetTypeNative();
    static final long ONE = 10_000_000L;

    static class Account {
        final String id;
        long sequence;
        long xlm;
        Long eggLimit;
        long egg;

        Account(String id, long sequence, long xlm) {
            this.id = id;
            this.sequence = sequence;
            this.xlm = xlm;
        }

        Account copy() {
            Account a = new Account(id, sequence, xlm);
            a.eggLimit = eggLimit;
            a.egg = egg;
            return a;
        }
    }

    static class Offer {
        final long id;
        final String seller;
        Asset selling;
        Asset buying;
        long amount;
        Price price;

        Offer(long id, String seller) {
            this.id = id;
            this.seller = seller;
        }
    }

    /** A refused transaction: its transaction code, and the operation codes when an operation failed. */
    static class Refused extends Exception {
        final String code;
        final String[] operations;

        Refused(String code, String[] operations) {
            super(code);
            this.code = code;
            this.operations = operations;
        }
    }

    private final Network network;
    private final HttpServer http;
    private Map<String, Account> accounts = new HashMap<>();
    private TreeMap<Long, Offer> offers = new TreeMap<>();
    private long nextOfferId = 1;
    private long ledger = 1;

    public StandIn(int port, Network network) throws IOException {
        this.network = network;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StandIn standIn = new StandIn(Integer.parseInt(args[0]), new Network(args[1]));
        System.out.println("Stellar stand-in on http://127.0.0.1:" + standIn.port());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        int status = 200;
        JsonObject body;
        try {
            if (method.equals("GET") && path.equals("/")) {
                // The SDK reads the network passphrase here before it submits a transaction.
                body = new JsonObject();
                body.addProperty("network_passphrase", network.getNetworkPassphrase());
            } else if (method.equals("GET") && path.startsWith("/accounts/")) {
                Account account = accounts.get(path.substring("/accounts/".length()));
                if (account == null) {
                    throw new IllegalStateException("not_found");
                }
                body = accountJson(account);
            } else if (method.equals("GET") && path.equals("/offers")) {
                body = offersJson(query.get("seller"));
            } else if (method.equals("POST") && path.equals("/transactions")) {
                String envelope = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("tx");
                body = submit(envelope);
            } else if (method.equals("GET") && path.equals("/friendbot")) {
                String id = KeyPair.fromAccountId(query.get("addr")).getAccountId();
                if (accounts.containsKey(id)) {
                    throw new Refused("tx_failed", new String[] {"op_already_exists"});
                }
                accounts.put(id, new Account(id, ledger << 32, 10000 * ONE));
                body = success();
            } else if (method.equals("POST") && path.equals("/issue")) {
                Account account = accounts.get(query.get("addr"));
                long amount = stroops(query.get("amount"));
                if (account == null || account.eggLimit == null || account.egg + amount > account.eggLimit || amount <= 0) {
                    throw new Refused("tx_failed", new String[] {"op_no_trust"});
                }
                account.egg += amount;
                body = success();
            } else {
                throw new IllegalStateException("not_found");
            }
        } catch (Refused e) {
            status = 400;
            body = problem("transaction_failed", "Transaction Failed", status);
            JsonObject codes = new JsonObject();
            codes.addProperty("transaction", e.code);
            if (e.operations != null) {
                JsonArray operations = new JsonArray();
                for (String code : e.operations) {
                    operations.add(code);
                }
                codes.add("operations", operations);
            }
            JsonObject extras = new JsonObject();
            extras.add("result_codes", codes);
            body.add("extras", extras);
        } catch (IllegalStateException e) {
            status = 404;
            body = problem("not_found", "Resource Missing", status);
        } catch (RuntimeException e) {
            status = 400;
            body = problem("bad_request", "Bad Request", status);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/hal+json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject submit(String envelope) throws Refused {
        Transaction tx;
        try {
            tx = (Transaction) AbstractTransaction.fromEnvelopeXdr(envelope, network);
        } catch (Exception e) {
            throw new Refused("tx_malformed", null);
        }
        Account source = accounts.get(tx.getSourceAccount());
        if (source == null) {
            throw new Refused("tx_no_source_account", null);
        }
        if (tx.getSequenceNumber() != source.sequence + 1) {
            throw new Refused("tx_bad_seq", null);
        }
        KeyPair key = KeyPair.fromAccountId(source.id);
        byte[] hash = tx.hash();
        boolean signed = false;
        // Only the master key's signature is checked here; the real network also takes added
        // signers and weighs them against the account's thresholds.
        for (DecoratedSignature signature : tx.getSignatures()) {
            signed |= key.verify(hash, signature.getSignature().getSignature());
        }
        if (!signed) {
            throw new Refused("tx_bad_auth", null);
        }
        if (source.xlm < tx.getFee()) {
            throw new Refused("tx_insufficient_balance", null);
        }
        source.xlm -= tx.getFee();
        source.sequence++;

        // Operations apply to copies, which replace the ledger only when every one succeeds.
        Map<String, Account> work = new HashMap<>();
        accounts.forEach((id, account) -> work.put(id, account.copy()));
        TreeMap<Long, Offer> workOffers = new TreeMap<>(offers);
        Operation[] operations = tx.getOperations();
        String[] codes = new String[operations.length];
        Arrays.fill(codes, "op_success");
        for (int i = 0; i < operations.length; i++) {
            codes[i] = apply(operations[i], work.get(source.id), work, workOffers);
            if (!codes[i].equals("op_success")) {
                throw new Refused("tx_failed", codes);
            }
        }
        accounts = work;
        offers = workOffers;
        return success();
    }

    /** Applies one operation of source's to the working ledger; returns its result code. */
    private String apply(Operation op, Account source, Map<String, Account> work, TreeMap<Long, Offer> workOffers) {
        if (op instanceof CreateAccountOperation) {
            CreateAccountOperation create = (CreateAccountOperation) op;
            long amount = stroops(create.getStartingBalance());
            if (work.containsKey(create.getDestination())) {
                return "op_already_exists";
            } else if (amount < ONE) {
                return "op_low_reserve";
            } else if (source.xlm < amount) {
                return "op_underfunded";
            }
            source.xlm -= amount;
            work.put(create.getDestination(), new Account(create.getDestination(), ledger << 32, amount));
        } else if (op instanceof PaymentOperation) {
            PaymentOperation payment = (PaymentOperation) op;
            Account destination = work.get(payment.getDestination());
            long amount = stroops(payment.getAmount());
            if (destination == null) {
                return "op_no_destination";
            } else if (payment.getAsset().equals(XLM)) {
                // No minimum-balance reserve is kept back, unlike the real network, which refuses
                // a payment that would leave the source below its reserve.
                if (source.xlm < amount) {
                    return "op_underfunded";
                }
                source.xlm -= amount;
                destination.xlm += amount;
            } else if (!payment.getAsset().equals(EGG) || source.eggLimit == null) {
                return "op_src_no_trust";
            } else if (destination.eggLimit == null) {
                return "op_no_trust";
            } else if (source.egg < amount) {
                return "op_underfunded";
            } else if (destination.egg + amount > destination.eggLimit) {
                return "op_line_full";
            } else {
                source.egg -= amount;
                destination.egg += amount;
            }
        } else if (op instanceof ChangeTrustOperation) {
            ChangeTrustOperation trust = (ChangeTrustOperation) op;
            ChangeTrustAsset asset = trust.getAsset();
            if (!(asset instanceof ChangeTrustAsset.Wrapper) || !((ChangeTrustAsset.Wrapper) asset).getAsset().equals(EGG)) {
                return "op_no_issuer";
            }
            long limit = stroops(trust.getLimit());
            if (limit < source.egg) {
                return "op_invalid_limit";
            }
            source.eggLimit = limit == 0 ? null : limit;
        } else if (op instanceof ManageSellOfferOperation) {
            ManageSellOfferOperation sell = (ManageSellOfferOperation) op;
            return offer(source, workOffers, sell.getOfferId(), sell.getSelling(), sell.getBuying(),
                    stroops(sell.getAmount()), sell.getPrice());
        } else if (op instanceof ManageBuyOfferOperation) {
            // Kept as the equal sell offer: selling amount = buy amount x price, price inverted.
            ManageBuyOfferOperation buy = (ManageBuyOfferOperation) op;
            Price price = buy.getPrice();
            long selling = BigInteger.valueOf(stroops(buy.getAmount())).multiply(BigInteger.valueOf(price.getNumerator()))
                    .divide(BigInteger.valueOf(price.getDenominator())).longValueExact();
            return offer(source, workOffers, buy.getOfferId(), buy.getSelling(), buy.getBuying(), selling,
                    new Price(price.getDenominator(), price.getNumerator()));
        } else {
            return "op_not_supported";
        }
        return "op_success";
    }

    /** Places (id 0), replaces or, with amount 0, deletes an offer selling amount at price. */
    private String offer(Account source, TreeMap<Long, Offer> workOffers, long id, Asset selling, Asset buying, long amount, Price price) {
        if (!(selling.equals(XLM) && buying.equals(EGG) || selling.equals(EGG) && buying.equals(XLM))) {
            return "op_malformed";
        } else if (source.eggLimit == null) {
            return selling.equals(EGG) ? "op_sell_no_trust" : "op_buy_no_trust";
        }
        Offer offer;
        if (id == 0) {
            if (amount <= 0) {
                return "op_malformed";
            }
            offer = new Offer(nextOfferId++, source.id);
        } else {
            Offer old = workOffers.get(id);
            if (old == null || !old.seller.equals(source.id)) {
                return "op_offer_not_found";
            }
            if (amount == 0) {
                workOffers.remove(id);
                return "op_success";
            }
            offer = new Offer(id, source.id);
        }
        // The balance is checked whole, without subtracting amounts already on offer, unlike the
        // real network, which counts selling liabilities.
        if ((selling.equals(XLM) ? source.xlm : source.egg) < amount) {
            return "op_underfunded";
        }
        offer.selling = selling;
        offer.buying = buying;
        offer.amount = amount;
        offer.price = price;
        workOffers.put(offer.id, offer);
        return "op_success";
    }

    private JsonObject success() {
        JsonObject body = new JsonObject();
        // The hash here is the ledger counter in hex, not the SHA-256 transaction hash that
        // Horizon returns.
        body.addProperty("hash", Long.toHexString(ledger));
        body.addProperty("ledger", ledger++);
        return body;
    }

    private static JsonObject accountJson(Account account) {
        JsonObject body = new JsonObject();
        body.addProperty("id", account.id);
        body.addProperty("account_id", account.id);
        body.addProperty("sequence", Long.toString(account.sequence));
        JsonArray balances = new JsonArray();
        if (account.eggLimit != null) {
            JsonObject egg = assetJson(EGG);
            egg.addProperty("balance", amount(account.egg));
            egg.addProperty("limit", amount(account.eggLimit));
            balances.add(egg);
        }
        JsonObject xlm = assetJson(XLM);
        xlm.addProperty("balance", amount(account.xlm));
        balances.add(xlm);
        body.add("balances", balances);
        return body;
    }

    private JsonObject offersJson(String seller) {
        JsonArray records = new JsonArray();
        // Every offer of the seller is returned in one page, with no limit, cursor or links,
        // unlike Horizon's paged offers list.
        for (Offer offer : offers.values()) {
            if (offer.seller.equals(seller)) {
                JsonObject record = new JsonObject();
                record.addProperty("id", Long.toString(offer.id));
                record.addProperty("paging_token", Long.toString(offer.id));
                record.addProperty("seller", offer.seller);
                record.add("selling", assetJson(offer.selling));
                record.add("buying", assetJson(offer.buying));
                record.addProperty("amount", amount(offer.amount));
                JsonObject priceR = new JsonObject();
                priceR.addProperty("n", offer.price.getNumerator());
                priceR.addProperty("d", offer.price.getDenominator());
                record.add("price_r", priceR);
                record.addProperty("price", BigDecimal.valueOf(offer.price.getNumerator())
                        .divide(BigDecimal.valueOf(offer.price.getDenominator()), 7, RoundingMode.HALF_UP).toPlainString());
                records.add(record);
            }
        }
        JsonObject embedded = new JsonObject();
        embedded.add("records", records);
        JsonObject body = new JsonObject();
        body.add("_embedded", embedded);
        return body;
    }

    private static JsonObject assetJson(Asset asset) {
        JsonObject json = new JsonObject();
        json.addProperty("asset_type", asset.getType());
        if (asset instanceof AssetTypeCreditAlphaNum4) {
            json.addProperty("asset_code", ((AssetTypeCreditAlphaNum4) asset).getCode());
            json.addProperty("asset_issuer", ((AssetTypeCreditAlphaNum4) asset).getIssuer());
        }
        return json;
    }

    private static JsonObject problem(String type, String title, int status) {
        JsonObject body = new JsonObject();
        body.addProperty("type", "https://stellar.org/horizon-errors/" + type);
        body.addProperty("title", title);
        body.addProperty("status", status);
        return body;
    }

    /** Amounts travel as decimal strings with 7 places; the ledger keeps whole stroops. */
    static long stroops(String amount) {
        return new BigDecimal(amount).movePointRight(7).longValueExact();
    }

    static String amount(long stroops) {
        return BigDecimal.valueOf(stroops, 7).toPlainString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }
}
