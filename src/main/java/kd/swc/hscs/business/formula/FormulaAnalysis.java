/*
 * Builds an executable FormulaParse at run time with Javassist. It makes a subclass of
 * FormulaParse, adds the given preset function sources as methods, and wraps each non-empty
 * formula body in its own formulaN method. A calculate method then calls those methods in list
 * order, and the class is loaded through a fresh child loader and instantiated. The ClassPool is
 * shared and created once with package imports, and because building is synchronized, only one
 * call works on the FormulaParseImpl CtClass at a time.
 */
package kd.swc.hscs.business.formula;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.cal.FormulaParse;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FormulaVO;

/**
 * 公式解析
 *
 */
public class FormulaAnalysis {

    private static final Log log = LogFactory.getLog(FormulaAnalysis.class);

    /**
     * The generated class extends this class and takes its name plus "Impl".
     */
    private static String className = "kd.swc.hsbp.business.cal.FormulaParse";
    private static ClassPool pool = null;

    /**
     * Each function source must compile as a whole method and each formula's execute code as a
     * method body. A compile failure is rethrown naming the function or formula.
     */
    public static synchronized FormulaParse getFormulaExcuteInstance(List<FormulaVO> formulaInfoList, Map<String, String> fcMap) throws Exception {
        if (pool == null){
        	initPool();
        }
        if(pool == null) {
        	throw new RuntimeException(ResManager.loadKDString("ClassPool初始化失败，请与系统管理员联系。","FormulaAnalysis_0","swc-hscs-business",new Object[0]));
        }
        
        // A new loader per call lets the same class name be defined again, because one loader
        // cannot define FormulaParseImpl twice.
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());

        CtClass ctClass = pool.makeClass(className + "Impl", pool.get(className));
        // Functions are added before the formulas so that formula bodies calling them can be
        // compiled.
        generateFuncMethods(fcMap, ctClass);

        StringBuffer executeFunBody = new StringBuffer();

        // 生成计算公式方法
        executeFunBody = generateFormulaMethods(formulaInfoList, ctClass, executeFunBody);
        // 构建执行计算公式方法
        String executeFunCode = String.format("\tpublic void calculate(){\n" + "%s\n" + "}", executeFunBody.toString());

        CtMethod newMethod = CtNewMethod.make(executeFunCode, ctClass);
        ctClass.addMethod(newMethod);

        Class clazz = null;
        try {
            clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            return (FormulaParse) clazz.newInstance();
        } catch (VerifyError e) {
            log.error(e);
            throw new Exception(e);
        } finally {
            // Detaching drops the CtClass from the pool whether loading succeeded or not, so the
            // next call can make a class with the same name.
            ctClass.detach();
            ctClass.defrost();
        }
    }

    private static StringBuffer generateFormulaMethods(List<FormulaVO> formulas, CtClass ctClass, StringBuffer executeFunBody) throws Exception {
        StringBuffer formulaFunCode = null;
        int len = formulas.size();
        FormulaVO formulaInfo = null;
        // Methods are numbered by list index, not by a running count, so skipped empty formulas
        // leave gaps such as formula0 then formula2.
        for (int i = 0; i < len; i++) {
            formulaInfo = formulas.get(i);
            if (SWCStringUtils.isEmpty(formulaInfo.getExecuteCode())) {
                //处理公式为空的情况
                continue;
            }
            log.info("create formula method,formula name:" + formulaInfo.getName());
            formulaFunCode = new StringBuffer();
            formulaFunCode.append(String.format("\tpublic void formula%s(){\n" + "%s\n" + "}\n", String.valueOf(i), formulaInfo.getExecuteCode()));

            // 执行方法加入
            executeFunBody.append(String.format("\n\tformula%s();", String.valueOf(i)));
            CtMethod newMethod = null;
            try {
                newMethod = CtNewMethod.make(formulaFunCode.toString(), ctClass);
                ctClass.addMethod(newMethod);
            } catch (Exception e) {
                log.error(e);
                throw new Exception(MessageFormat.format(ResManager.loadKDString("计算公式[{0}]生成失败，错误信息为：{1}","FormulaAnalysis_2","swc-hscs-business",new Object[0]), formulaInfo.getName(), e.getMessage()), e);
            }

        }
        return executeFunBody;
    }

    /**
     * 生成预置函数方法
     * 
     * @param fcMap key：函数名，value：函数代码
     * @param ctClass
     * @throws Exception 
     */

    private static void generateFuncMethods(Map<String, String> fcMap, CtClass ctClass) throws Exception {
        // Null or empty means no preset functions are added.
        if (null == fcMap || fcMap.size() == 0) {
            return;
        }

        for (Map.Entry<String, String> entry : fcMap.entrySet()) {
            try {
                CtMethod newMethod = CtNewMethod.make(entry.getValue(), ctClass);
                ctClass.addMethod(newMethod);
            } catch (Exception e) {
                log.error(e);
                throw new Exception(MessageFormat.format(ResManager.loadKDString("函数[{0}]生成失败，错误信息为：{1}","FormulaAnalysis_1","swc-hscs-business",new Object[0]), entry.getKey(), e.getMessage()), e);
            }
        }
    }

    /**
     * The null check is repeated under the class lock. The imports let generated source use short
     * names such as BigDecimal, List, Date and the formula packages.
     */
    private synchronized static void initPool() throws NotFoundException {
        if (pool == null) {
            pool = ClassPool.getDefault();
            pool.importPackage(FormulaParse.class.getPackage().getName());
            pool.importPackage("java.math.BigDecimal");
            pool.importPackage("java.text.SimpleDateFormat");
            pool.importPackage("java.util");
            pool.importPackage("java.lang");
            pool.importPackage("java.util.Date");
            pool.importPackage("java.util.List");
            pool.importPackage("kd.swc.hscs.business.formula");
        }
    }

}
