/* Stand-in of the budget-control service of another product (the code's messages call it
 * BgControlService), written from its callers in this project. It keeps the balance of each budget
 * item, org and period (set by the caller), what each record occupies per registered operation,
 * and applies adjustments; a request or adjustment past a balance fails. Amounts come keyed by
 * (budget item, org, period) ids. */
package kd.bgcontrol;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class BgControlService {
    private static final Map<List<Object>, BigDecimal> BALANCES = new HashMap<>();
    /** What a record holds per registration: entity, record id and operation. */
    private static final Map<List<Object>, Map<List<Object>, BigDecimal>> OCCUPIED = new HashMap<>();

    public static synchronized void setBalance(Object item, Object org, Object period, BigDecimal balance) {
        BALANCES.put(Arrays.asList(item, org, period), balance);
    }

    /** What is left of the balance after occupations and adjustments; zero when never set. */
    public static synchronized BigDecimal getBalance(Object item, Object org, Object period) {
        return BALANCES.getOrDefault(Arrays.asList(item, org, period), BigDecimal.ZERO);
    }

    /** An operation and its "un" counterpart share one registration: what "submitoccupy" occupied,
     * "unsubmitoccupy" returns, and a request under either occupies it again. */
    private static List<Object> registration(String entityNumber, Object recordId, String registerOp) {
        String op = registerOp != null && registerOp.startsWith("un") ? registerOp.substring(2) : registerOp;
        return Arrays.asList(entityNumber, String.valueOf(recordId), op);
    }

    /** Occupies the amounts for the record; what the record held under the registration is
     * released first, so a new request replaces it. With check, an amount past its balance fails
     * and nothing changes. */
    public static synchronized void requestBudget(String entityNumber, Object recordId, String registerOp,
            Map<List<Object>, BigDecimal> amounts, boolean check) {
        List<Object> key = registration(entityNumber, recordId, registerOp);
        Map<List<Object>, BigDecimal> held = OCCUPIED.getOrDefault(key, Map.of());
        if (check) {
            check(amounts, held);
        }
        move(held, BigDecimal.ONE);
        move(amounts, BigDecimal.ONE.negate());
        OCCUPIED.put(key, new HashMap<>(amounts));
    }

    /** Releases what the record occupied under the registration; nothing when it holds nothing. */
    public static synchronized void returnBudget(String entityNumber, Object recordId, String registerOp) {
        move(OCCUPIED.remove(registration(entityNumber, recordId, registerOp)), BigDecimal.ONE);
    }

    /** Checks the adjustment amounts against the balances and, with apply, takes them off for good
     * (a negative amount gives budget back). */
    public static synchronized void adjustBudget(Map<List<Object>, BigDecimal> amounts, boolean apply) {
        check(amounts, Map.of());
        if (apply) {
            move(amounts, BigDecimal.ONE.negate());
        }
    }

    /** Fails on the first amount past its balance, counting what the record already holds as free. */
    private static void check(Map<List<Object>, BigDecimal> amounts, Map<List<Object>, BigDecimal> held) {
        for (Map.Entry<List<Object>, BigDecimal> amount : amounts.entrySet()) {
            BigDecimal balance = BALANCES.getOrDefault(amount.getKey(), BigDecimal.ZERO)
                    .add(held.getOrDefault(amount.getKey(), BigDecimal.ZERO));
            if (amount.getValue().compareTo(balance) > 0) {
                throw new KDBizException(String.format("The balance %s of budget item %s, org %s, period %s is less than %s.",
                        balance, amount.getKey().get(0), amount.getKey().get(1), amount.getKey().get(2), amount.getValue()));
            }
        }
    }

    private static void move(Map<List<Object>, BigDecimal> amounts, BigDecimal sign) {
        if (amounts != null) {
            amounts.forEach((k, v) -> BALANCES.merge(k, v.multiply(sign), BigDecimal::add));
        }
    }
}
