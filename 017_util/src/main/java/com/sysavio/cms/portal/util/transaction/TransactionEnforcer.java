/*
 * Wraps each method annotated with Transactional in a JTA transaction taken from JNDI. The advice
 * asks the transaction manager whether the calling thread already has a transaction, and only when
 * none exists does it begin one, run the method, and commit or roll back.
 */
package com.sysavio.cms.portal.util.transaction;

import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TransactionEnforcer {
    
    private static Logger LOGGER = Logger.getLogger(TransactionEnforcer.class);
        
    /**
     * Binds the annotation instance on the matched method so the advice receives it as its first
     * argument.
     */
    @Pointcut(value = "execution(@com.sysavio.cms.portal.util.transaction.Transactional * *(..)) && @annotation(transactional)", argNames = "transactional")
    void arbitraryJavaMethod(Transactional transactional) {}

    @Around(value = "arbitraryJavaMethod(transactional)", argNames = "transactional")    
    public Object aroundTransaction(Transactional transactional,
				ProceedingJoinPoint joinPoint
    ) throws Throwable {

        TransactionManager tm = null;
        boolean topOfTransaction = false;
        
        try {            
            tm = (TransactionManager)new InitialContext().lookup("java:TransactionManager");
            // A null transaction means no caller opened one; failure of the lookup or the status
            // query surfaces as a RuntimeException before the method runs.
            topOfTransaction = (tm.getTransaction() == null);
        } catch (Exception e) { throw new RuntimeException(e); }
        
        // Only the outermost transactional call begins and completes the transaction
        if (!topOfTransaction) return proceedTransactional(transactional, joinPoint);

        try {
            tm.begin();

            Object retVal = proceedTransactional(transactional, joinPoint);
            tm.commit();
            return retVal;
        } catch (Exception e) {
            // The rollback's own failure is only logged, so the caller always sees the first
            // exception, wrapped.
            LOGGER.error("Transaction Rollback",e);
            try {
                tm.rollback();
            } catch (Exception e1) {
                LOGGER.error("Exception rolling back the transaction",e1);
            }
            throw new RuntimeException(e);
        }
    }   
    /**
     * Runs the intercepted method and returns its result.
     */
    static Object proceedTransactional(Transactional transactional, ProceedingJoinPoint joinPoint) throws Throwable {
        return joinPoint.proceed();
    }
}
