package rhp.aof4oop.framework.preproc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.antlr.runtime.ANTLRFileStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.debug.BlankDebugEventListener;

/**
 * Source code transformations to weave transactional policies in the
 * application objects.
 */
public class Weaver 
{
    private long lexerTime = 0;
    private boolean profile = true;
    
    //Configurations
    private String auxObject = "object_";
    
    //Internal objects
    protected JavaLexer lexer;
    private long startTime; //Used for measuring the cost of the tasks
    private BufferedWriter currentOutputStream; //file where the transformed code will be stored
    private String outputDir; //Location where the transformed file will be generated
    
    /**
     * Key 0 holds "class$<class name>" and key 1 the current method name; no other level is
     * stored, so declarations in blocks nested in a method are kept under key 1.
     */
    private Hashtable<Integer,String> blockName; //Save the last block identifier detected of only two levels
    private Hashtable<String,Variable> variables; //Declared variables. The key is composed by "<block_name>$<variable_name>"
    
    /**
     * Parses all files and directories below, starting at the specified root
     * file or directory.  If root is null, use the current directory as root.
     */
    public void weave(String sourceDir, String outputDir)
    	throws IOException, RecognitionException
    {
    	startTime = System.currentTimeMillis(); //Used for measuring the cost of the tasks
    	//Checks if the source input directory is valid
    	if (sourceDir==null) sourceDir = "." + File.separator;
    	// A null source means the current directory.
    	File sd = new File(sourceDir);
    	if (!sd.isDirectory()) throw new IllegalArgumentException(sourceDir + " is not a directory or it not exists");
    	report("Source: " + sourceDir);
    	//Checks if the output directory is valid
    	if (outputDir==null) report("Output: stdout");
    	else{
	    	File od = new File(outputDir);
	    	if (!od.isDirectory() || !od.exists()) throw new IllegalArgumentException(outputDir + " is not a directory or it not exists");
	    	setOutputDir(outputDir);
	    	report("Output: " + this.outputDir);
    	}
    	//Start weaving
    	String[] files = sd.list();
    	for (int i = 0; i<files.length; i++) {
    		report("File: " + files[i]);
    		// Top-level entries start with an empty relative path.
    		doFile("", new File(sd.getAbsolutePath(),files[i]));
    	}
    	report("finished parsing OK in " + (System.currentTimeMillis()-startTime) + " miliseconds");
    	if ( profile ) report("num decisions "+profiler.numDecisions);
    	return;
    }

	private void report(String msg){
		// Log lines go to stderr, so they stay out of transformed code written to stdout when no
		// output directory is set.
		System.err.println("[" + (System.currentTimeMillis()-startTime) + "ms] " + msg);
	}  
	
	private void write(Token code)
		throws IOException{
		write(code.getText());
	}    
	
    private void write(String code)
		throws IOException
	{
		if(currentOutputStream==null){
			System.out.print(code);
		}else{
			currentOutputStream.write(code);
		}
	}
	private void writeln(String code)
		throws IOException
	{
		if(currentOutputStream==null){
			System.out.println(code);
		}else{
			currentOutputStream.write(code);
			currentOutputStream.newLine();
		}
	}
    
    /** Recurively descend dirs and parse each file */
    private void doFile(String relativePath, File f)
    	throws IOException, RecognitionException
    {
		// If this is a directory, walk each file/dir in that directory
		if (f.isDirectory()) {
			if(getOutputDir()!=null){
				report("Creating output directory: " + getOutputDir() + File.separator + relativePath + File.separator + f.getName());
				// mkdir creates one level only. This works because recursion handles a directory
				// before its entries, so the parent already exists.
				File od = new File(getOutputDir() + File.separator + relativePath + File.separator + f.getName());
				od.mkdir();
				od.setWritable(true);
			}
			String files[] = f.list();
			for(int i=0; i < files.length; i++){
			    report("File: " + files[i]);
			    doFile(relativePath + File.separator + f.getName(), new File(f, files[i]));
			}
		}
		else {
			// Only names longer than 5 characters ending in ".java" are woven; a file named just
			// ".java" is skipped.
			if ( f.getName().length()>5 &&
				 f.getName().substring( f.getName().length()-5 ).equals(".java") ) {
			    report("Parsing: " + f.getAbsolutePath());
			    weaveFile(relativePath + File.separator + f.getName(), f.getAbsolutePath());
			}
		}
    }
    
    /**
     * Counts enterDecision callbacks and prints the running count to stdout.
     */
    protected static class CountDecisions extends BlankDebugEventListener {
    	public int numDecisions = 0;

    	public void enterDecision(int decisionNumber) {
	    numDecisions++;
	    System.out.println("numDecisions="+numDecisions);
    	}
    }

    static CountDecisions profiler = new CountDecisions();
    
    /**
     * Takes the content of a file and try to transform to add the transactional logic.
     * @param relativePath
     * @param inputSourceFile
     */
    public void weaveFile(String relativePath, String inputSourceFile)
    	throws IOException, RecognitionException
    {
		long start,stop;
		lexer = new JavaLexer();
		lexer.setCharStream(new ANTLRFileStream(inputSourceFile));
		CommonTokenStream tokens = new CommonTokenStream();
		tokens.setTokenSource(lexer);
		start = System.currentTimeMillis();
		tokens.fill(); // force load ; this will trigger lexing all the way
		stop = System.currentTimeMillis();
		lexerTime += (stop-start);
		
		report("lexing time: "+(stop-start)+"ms");
		JavaParser parser = new JavaParser(tokens);
		parser.compilationUnit();
		report("Syntax errors: "+parser.getNumberOfSyntaxErrors());
		// Files with syntax errors are skipped: no output file is created and nothing is written.
		if(parser.getNumberOfSyntaxErrors()>0) return;
		
	    ArrayList<String> replacement_method_name = new ArrayList<String>();
	    ArrayList<ArrayList<String>> replacement_method_argsName = new ArrayList<ArrayList<String>>();
	    ArrayList<ArrayList<String>> replacement_method_argsType = new ArrayList<ArrayList<String>>();
	    ArrayList<String> replacement_method_body = new ArrayList<String>();
	    ArrayList<String> original_code = new ArrayList<String>();
	    
	    
	    
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//Parse all tokens looking for the declared variables and keep them as metadata
		/////////////////////////////////////////////////////////////////////////////////////////
		String psRootIdentifier = null;
		boolean withinPotentialInterception = false;
		boolean withinInterception = false;
	    boolean withinMethodArgumentsDeclaration = false;
	    
	    String aliasInvocation = null;
	    ArrayList<String> argsTypeInvocation = null;
	    ArrayList<String> argsNameInvocation = null;
	    String invocation = null;
	    int invocationLength = 0;
	    String statementPsRootIdentifier = null;
	    String reflectiveCode = null;
	    String retrievedObject = null;
	    int breaksCount = 0;
	    int treeHeight = 0;//It helps to identify the position along the tree of braces.
	    String lastIdentifier = null;
	    
	    String lastArgumentExpression = null;
	    String lastArgumentExpressionType = null;
	    ArrayList<String> lastTypeArguments = null;
	    ArrayList<String> lastValueArguments = null;
	    boolean lastIdentifierIsMethod = false;
	    
		ArrayList<String> psRootIdentifiers = new ArrayList<String>();
		boolean lastTokenWasCPersistentRoot = false;
		
		int tokenStatementIndex = 0;
		variables = new Hashtable<String,Variable>();
		blockName = new Hashtable<Integer,String>();
		Token lastToken = null;
		String lastVariableType = null;
		String lastVariableName = null;
		boolean lastVariableArray = false; //If the the current selected variable is an array
		//1.) Collect all PS root objects and the declared variables, skipping comments and compiler directives
		treeHeight = 0;
		for(int i=0; i < tokens.size(); i++) {
			Token tk = tokens.get(i);
			if(tk.getType() == JavaLexer.WS || tk.getType() == JavaLexer.COMMENT || tk.getType() == JavaLexer.LINE_COMMENT){
				//Do nothing.
			}else{
				//Collects all PS root objects
				if(tk.getType() == JavaLexer.Identifier) if(lastTokenWasCPersistentRoot) psRootIdentifiers.add(tk.getText());
				if(tk.getType() == JavaLexer.Identifier && tk.getText().equals("CPersistentRoot")) lastTokenWasCPersistentRoot = true;
				else lastTokenWasCPersistentRoot = false;
				
				//Traceability to track the current class under development
				if(lastToken!=null && lastToken.getType() == JavaLexer.CLASS){
					report("Starting preprocessing of the class: "+tk.getText());
					blockName.put(0,"class$"+tk.getText());
				}
				
				//Collect all variables which a type has been previously detected
				if(tk.getType() == JavaLexer.LPAREN && treeHeight==1 && lastToken!=null && lastToken.getType()==JavaLexer.Identifier){ //Starting method declaration
					blockName.put(treeHeight,lastToken.getText());
					withinMethodArgumentsDeclaration = true;
					lastVariableName = null;
					lastVariableType = null;
					lastVariableArray = false;
				}else if(tk.getType() == JavaLexer.RPAREN && treeHeight==1 && withinMethodArgumentsDeclaration){ //Ending method declaration
					withinMethodArgumentsDeclaration = false;
				}else if(withinMethodArgumentsDeclaration){ //Analyzing argument method
					if(tk.getType() == JavaLexer.COMMA){ //Last variable was discarded or was correctly saved
						lastVariableName = null;
						lastVariableType = null;
						lastVariableArray = false;
					}
					if(tk.getType() == JavaLexer.Identifier && lastVariableType==null) lastVariableType=tk.getText();
					else if(tk.getType() == JavaLexer.Identifier && lastVariableType!=null && lastVariableName==null){
						lastVariableName = tk.getText();
						// An argument is an array when the token right before its name is "]".
						lastVariableArray = lastToken.getType()==JavaLexer.RBRACKET;
						saveVariable(lastVariableName,lastVariableType,lastVariableArray,blockName.get(treeHeight));
					}
				}
				
				
				//Collect the variables declared in statements, tracking the token position within the statement
				if(tk.getType() == JavaLexer.Identifier){
					// tokenStatementIndex tracks the shape of a declaration. "Foo bar" reaches
					// index 2. The array shape, with "[" and "]" between type and name, puts the
					// name at index 3, right after the "]" token, and reaches 4.
					if(tokenStatementIndex==0) lastVariableType = tk.getText();
					else if(tokenStatementIndex==1) {
						lastVariableName = tk.getText();
						lastVariableArray = false;
					}else if(tokenStatementIndex==3 && lastToken.getType()==JavaLexer.RBRACKET) {
						lastVariableName = tk.getText();
						lastVariableArray = true;
					}
					tokenStatementIndex++;
				}else if(tk.getType() >= JavaLexer.BOOLEAN && tk.getType() <= JavaLexer.DOUBLE){ //Primitive types
					lastVariableType = tk.getText();
					tokenStatementIndex = 1;
				}else if(tk.getType() == JavaLexer.SEMI || tk.getType() == JavaLexer.ASSIGN){
					// A variable is saved only when a ";" or "=" token ends one of those two
					// shapes and both its type and name were taken; any other shape is dropped.
					// A duplicate in the same block throws from saveVariable and stops the whole run.
					if((tokenStatementIndex==2 && !lastVariableArray || tokenStatementIndex==4 && lastVariableArray) && lastVariableType!=null && lastVariableName!=null) saveVariable(lastVariableName,lastVariableType,lastVariableArray,blockName.get(Math.min(treeHeight-1,1)));
					tokenStatementIndex = 0;
					lastVariableName = null;
					lastVariableType = null;
					lastVariableArray = false;
				}else if(tk.getType() == JavaLexer.LBRACE){
					treeHeight++;
					tokenStatementIndex = 0;
					lastVariableName = null;
					lastVariableType = null;
				}else if(tk.getType() == JavaLexer.RBRACE){
					treeHeight--;
					tokenStatementIndex = 0;
				}else if(tk.getType() == JavaLexer.PRIVATE || tk.getType() == JavaLexer.PUBLIC || tk.getType() == JavaLexer.PROTECTED || tk.getType() == JavaLexer.STATIC){
					tokenStatementIndex = 0;
				}else if(tk.getType() == JavaLexer.PACKAGE){
					tokenStatementIndex = 0;
				}else{
					tokenStatementIndex++;
				}
				lastToken = tk;
			}
		}
		// The output file is opened only after the syntax check and pass 1, so a file with syntax
		// errors or with a duplicate declaration leaves no output file.
		if(getOutputDir()!=null){
			report("Creating: "+getOutputDir()+relativePath);
			// relativePath starts with the separator. With output "out" and source file a/B.java
			// under the root, this gives "out/a/B.java".
			FileWriter fstream = new FileWriter(getOutputDir()+relativePath);
			currentOutputStream = new BufferedWriter(fstream);
		}else{
			currentOutputStream = null;
		}
		
		// Pass 1 leaves these at their end-of-file values. blockName is kept from pass 1 and only
		// updated for method names below.
		treeHeight = 0;
		lastToken = null;
		//2.) Write the transformed code, replacing the invocations on the PS root objects
		for(int tkIndex=0; tkIndex < tokens.size()-1; tkIndex++) {
			Token tk = tokens.get(tkIndex);
			if( tk.getType() == JavaLexer.Identifier && 
					psRootIdentifiers.contains(tk.getText()) && 
					!withinMethodArgumentsDeclaration){ //Starting a PS root detection
				psRootIdentifier = tk.getText();
				invocation = psRootIdentifier;
				aliasInvocation = "$aof4oop$";
				argsTypeInvocation = new ArrayList<String>();
				argsNameInvocation = new ArrayList<String>();
				reflectiveCode = "";
			}else if(tk.getType() == JavaLexer.DOT && psRootIdentifier!=null && !withinPotentialInterception){ //Continue with the mechanism of tracking the invocation on the PS root object
				invocation += tk.getText();
				statementPsRootIdentifier = tk.getText();
			}else if(tk.getType() == JavaLexer.Identifier && psRootIdentifier!=null && !withinPotentialInterception){ //Potential start of and invocation
				// Only chains of the form <root>.getRootObject()... are intercepted. Any other
				// member after the root identifier is written back unchanged and tracking ends.
				if(tk.getText().equals("getRootObject")){ //We have a valid invocation
					withinPotentialInterception = true;
					statementPsRootIdentifier += tk.getText();
					invocation += tk.getText();
					invocationLength = 0;
				}else{ //A normal simple method/field detected
					//Normal code here. Just write and reset the variables
					write(psRootIdentifier+statementPsRootIdentifier+tk.getText());
					statementPsRootIdentifier = null;
					psRootIdentifier = null;
					invocation = null;
					aliasInvocation = null;
					argsTypeInvocation = null;
					argsNameInvocation = null;
					reflectiveCode = null;
					withinPotentialInterception = false;
				}
				lastIdentifier = tk.getText();
			}else if( tk.getType() == JavaLexer.Identifier && withinPotentialInterception && !withinInterception){//Starting invocation candidate
				withinInterception = true;
				invocation += tk.getText();
				aliasInvocation += tk.getText();
				statementPsRootIdentifier += tk.getText();
				lastIdentifier = tk.getText();
			}else if( tk.getType() == JavaLexer.Identifier && withinInterception && breaksCount==0 ){
				invocation += tk.getText();
				aliasInvocation += tk.getText();
				lastIdentifier = tk.getText();
				statementPsRootIdentifier += tk.getText();
			}
			//Persisting other structures...
			else if(tk.getType() == JavaLexer.LPAREN && treeHeight==1 && lastToken!=null && lastToken.getType()==JavaLexer.Identifier){ //Starting method declaration
				blockName.put(treeHeight,lastToken.getText());
				write(tk);
			}
			//Candidate invocation method
			else if(tk.getType() == JavaLexer.DOT && ( withinInterception || withinPotentialInterception ) ){
				// Each "." token inside an interception closes one link. invocationLength
				// counts links, and the previous identifier becomes object_<n>, derived from
				// object_<n-1>.
				if(withinInterception){
					statementPsRootIdentifier += tk.getText();
					invocation += tk.getText();
					aliasInvocation += "_";
					invocationLength++;
					reflectiveCode += generateReflectiveCodeLink(lastIdentifierIsMethod,invocationLength,lastTypeArguments,lastValueArguments,lastIdentifier);
				}else{
					// Before the interception starts, the text collected so far, e.g.
					// ".getRootObject()", is kept. It is appended to the root identifier as the
					// helper's first argument, which the helper receives as object_0.
					retrievedObject = statementPsRootIdentifier;
					statementPsRootIdentifier += tk.getText();
				}
				lastTypeArguments = new ArrayList<String>();
				lastValueArguments = new ArrayList<String>();
				lastArgumentExpression = null;
				lastArgumentExpressionType = null;
				lastIdentifierIsMethod = false;
			}
			//Finalizing invocation first part
			//Outside parentheses, any token but "(", whitespace or a comment ends the chain
			else if(withinPotentialInterception && breaksCount==0 && tk.getType() != JavaLexer.LPAREN && tk.getType() != JavaLexer.WS && tk.getType() != JavaLexer.COMMENT && tk.getType() != JavaLexer.LINE_COMMENT){
				if(withinInterception){ //Finalizing an interception of a PS root object
					String methodVersion = "";
					// A chain that passes variables, or whose alias already names a helper for other
					// code such as other literals, gets "$v" plus the number of helpers recorded so
					// far, e.g. "$aof4oop$a_b$v0". This keeps such helpers from being merged by
					// alias alone.
					if(argsNameInvocation.size()>0 || replacement_method_name.contains(aliasInvocation) && !original_code.get(replacement_method_name.indexOf(aliasInvocation)).equals(statementPsRootIdentifier)) methodVersion = "$v"+replacement_method_name.size();
					// The chain is replaced by a helper call: the alias and version, then the root
					// identifier plus the retrieved-object text, then the collected argument
					// names. For example, psRoot.getRootObject().a.b() becomes
					// $aof4oop$a_b(psRoot.getRootObject()).
					write(aliasInvocation+methodVersion+"("+psRootIdentifier+retrievedObject+(expandArguments(argsNameInvocation)!=null?","+expandArguments(argsNameInvocation):"")+")");
					write(tk.getText());
					invocationLength++;
					reflectiveCode += generateReflectiveCodeReturn(lastIdentifierIsMethod,invocationLength, lastTypeArguments, lastValueArguments,lastIdentifier);
					//Storing the metadata of the new weaved source code
					if(!(replacement_method_name.contains(aliasInvocation+methodVersion))){
						replacement_method_name.add(aliasInvocation+methodVersion);
						replacement_method_argsName.add(argsNameInvocation);
						replacement_method_argsType.add(argsTypeInvocation);
						replacement_method_body.add(reflectiveCode);
						original_code.add(statementPsRootIdentifier);
					}
				}else{ //Normal field/method is been accessed
					write(psRootIdentifier+statementPsRootIdentifier+tk.getText());
				}
				withinPotentialInterception = false;
				withinInterception = false;
				statementPsRootIdentifier = null;
				psRootIdentifier = null;
				invocation = null;
				aliasInvocation = null;
				argsTypeInvocation = null;
				argsNameInvocation = null;
				lastIdentifierIsMethod = false;
				lastIdentifier = null;
				lastValueArguments = null;
				lastTypeArguments = null;
			}else if(tk.getType() == JavaLexer.LPAREN && withinPotentialInterception){
				breaksCount++;
				statementPsRootIdentifier+=tk.getText();
				invocation+=tk.getText();
				if(withinInterception) lastIdentifierIsMethod = true;
			}else if(tk.getType() == JavaLexer.RPAREN && withinPotentialInterception &&breaksCount>0){
				breaksCount--;
				statementPsRootIdentifier+=tk.getText();
				invocation+=tk.getText();
				if(withinInterception && lastArgumentExpression!=null){
					lastValueArguments.add(lastArgumentExpression);
					lastTypeArguments.add(lastArgumentExpressionType);
				}
			}else if( withinPotentialInterception){//A candidate continues to grow...
				invocation += tk.getText();
				statementPsRootIdentifier+=tk.getText();
				if(withinInterception){
					//Collect all the invocation arguments using the grammar related to the expressions
					if(tk.getType() == JavaLexer.Identifier){
						if(!argsNameInvocation.contains(tk.getText())){
							argsTypeInvocation.add(findVariableType(tk.getText(),blockName.get(Math.min(treeHeight-1,1))));
							argsNameInvocation.add(tk.getText());
						}
						lastArgumentExpression = (lastArgumentExpression!=null?lastArgumentExpression:"")+tk.getText();
						lastArgumentExpressionType = evalExpressionType(lastArgumentExpressionType,findVariableType(tk.getText(),blockName.get(Math.min(treeHeight-1,1))));
					}else if(tk.getType() == JavaLexer.StringLiteral){
						lastArgumentExpression = (lastArgumentExpression!=null?lastArgumentExpression:"")+tk.getText();
						lastArgumentExpressionType = evalExpressionType(lastArgumentExpressionType,"String");
					}else if(tk.getType() == JavaLexer.DecimalLiteral){
						lastArgumentExpression = (lastArgumentExpression!=null?lastArgumentExpression:"")+tk.getText();
						lastArgumentExpressionType = evalExpressionType(lastArgumentExpressionType,"int");
					}else if(tk.getType() == JavaLexer.STAR){
						lastArgumentExpression = (lastArgumentExpression!=null?lastArgumentExpression:"")+tk.getText();
						lastArgumentExpressionType = evalExpressionOperator(lastArgumentExpressionType,tk.getText());
					}else if(tk.getType() == JavaLexer.PLUS){
						lastArgumentExpression = (lastArgumentExpression!=null?lastArgumentExpression:"")+tk.getText();
						lastArgumentExpressionType = evalExpressionOperator(lastArgumentExpressionType,tk.getText());
					}else if(tk.getType() == JavaLexer.MINUS){
						lastArgumentExpression = (lastArgumentExpression!=null?lastArgumentExpression:"")+tk.getText();
						lastArgumentExpressionType = evalExpressionOperator(lastArgumentExpressionType,tk.getText());
					}else if(tk.getType() == JavaLexer.SLASH){
						lastArgumentExpression = (lastArgumentExpression!=null?lastArgumentExpression:"")+tk.getText();
						lastArgumentExpressionType = evalExpressionOperator(lastArgumentExpressionType,tk.getText());
					}else if(tk.getType() == JavaLexer.PERCENT){
						lastArgumentExpression = (lastArgumentExpression!=null?lastArgumentExpression:"")+tk.getText();
						lastArgumentExpressionType = evalExpressionOperator(lastArgumentExpressionType,tk.getText());
					}
					//Mark the end of the argument expression
					else if(tk.getType() == JavaLexer.COMMA){
						if(lastArgumentExpression!=null){
							lastValueArguments.add(lastArgumentExpression);
							lastTypeArguments.add(lastArgumentExpressionType);
						}
						lastArgumentExpression = null;
						lastArgumentExpressionType = null;
					}
				}
			}
			//Persisting other structures...
			else if(tk.getType() == JavaLexer.LBRACE){
				treeHeight++;
				write(tk.getText());
			}else if(tk.getType() == JavaLexer.RBRACE){
				treeHeight--;
				// When treeHeight returns to 0, the helpers are written before the closing token,
				// so they land inside the outermost block's body.
				if(treeHeight==0){
					generateAdvices(replacement_method_name, replacement_method_argsType, replacement_method_argsName,
							replacement_method_body, original_code);
				}
				write(tk.getText());
			}else{
				// A pending root identifier that did not start a chain is written before the
				// current token, so it is not dropped from the output.
				if( psRootIdentifier != null){
					write(psRootIdentifier);
					psRootIdentifier = null;
				}
				write(tk.getText());
			}
			//update the last token, skipping comments and compiler directives
			if(tk.getType() != JavaLexer.WS && tk.getType() != JavaLexer.COMMENT && tk.getType() != JavaLexer.LINE_COMMENT){
				// lastToken skips whitespace and comments, as pass 1 does, so such tokens between a name
				// and a "(" token do not hide a method declaration.
				lastToken = tk;
			}
		}
		if(currentOutputStream!=null) currentOutputStream.close();
		
		report("finished " + inputSourceFile);
    }

	/**
	 * Generate the advices which implement the persistent and transaction
	 * policy.
	 * @param replacement_method_name
	 * @param replacement_method_argsType
	 * @param replacement_method_argsName
	 * @param replacement_method_body
	 * @param original_code
	 * @throws IOException
	 */
	private void generateAdvices(ArrayList<String> replacement_method_name,
			ArrayList<ArrayList<String>> replacement_method_argsType,
			ArrayList<ArrayList<String>> replacement_method_argsName,
			ArrayList<String> replacement_method_body,ArrayList<String> original_code)
			throws IOException {
		for(int i=0; i<replacement_method_name.size(); i++){
			writeln("\t/**");
			writeln("\t *  Advice for following code: ");
			writeln("\t *  return psRoot"+original_code.get(i)+";");
			writeln("\t */");
			// Each helper is a generic static method with object_0 first, followed by the recorded
			// type/name pairs. Its body is the reflective chain built in pass 2.
			write("\tprivate static <T> T "+replacement_method_name.get(i)+"(Object "+auxObject+"0");
			for(int j=0;j<replacement_method_argsName.get(i).size(); j++){
				write(","+replacement_method_argsType.get(i).get(j)+" "+replacement_method_argsName.get(i).get(j));
			}
			writeln(") throws NoSuchMethodException,NoSuchFieldException,IllegalAccessException, java.lang.reflect.InvocationTargetException");
			writeln("\t{");
			writeln(replacement_method_body.get(i));
			writeln("\t}");
		}
	}

	/**
	 * This method transforms the character sequence like psRoot.getRootObject().toString(); to a code style like:
	 * 	Object object=psRoot.getRootObject();
	 * 	return (T)object.getClass().getMethod("toString").invoke(object);
	 * 
	 * If the last identifier is a field, the following code is generated:
	 * 	return (T) object.getClass().getField("field.name").get(object);
	 * @param lastIdentifierIsMethod
	 * @param invocationLength
	 * @param lastTypeArguments
	 * @param lastValueArguments
	 * @param lastIdentifier
	 * @return
	 */
    private String generateReflectiveCodeReturn(boolean lastIdentifierIsMethod, int invocationLength,
			ArrayList<String> lastTypeArguments,
			ArrayList<String> lastValueArguments,
			String lastIdentifier) {
		// The return reads from object_<invocationLength-1>, the last link. With no arguments it
		// passes "(Object[])null" to invoke.
		if(lastIdentifierIsMethod){
			return "\n\t\treturn (T) "+auxObject+(invocationLength-1)+
			".getClass().getMethod(\""+lastIdentifier+"\""+
			((lastTypeArguments==null || lastTypeArguments.size()==0)?"":",new Class[]{"+expandArguments(lastTypeArguments,".class")+"}")+").invoke("+auxObject+(invocationLength-1)+","+
			(lastValueArguments!=null && lastValueArguments.size()!=0?"new Object[]{"+expandArguments(lastValueArguments)+"}":"(Object[])null")+");";
			}else{
			return "\n\t\treturn (T) "+auxObject+(invocationLength-1)+".getClass().getField(\""+lastIdentifier+"\").get("+auxObject+(invocationLength-1)+");";
			}
	}
    
	private String generateReflectiveCodeLink(boolean lastIdentifierIsMethod, int invocationLength,
			ArrayList<String> lastTypeExprArguments,
			ArrayList<String> lastExprArguments,
			String lastIdentifier) {
		// Builds one link: object_<n> is assigned from object_<n-1> by a reflective method call or
		// field read, depending on whether the identifier was followed by a "(" token.
		if(lastIdentifierIsMethod){
			return "\t\tObject "+auxObject+(invocationLength)+"="+auxObject+(invocationLength-1)+
			".getClass().getMethod(\""+lastIdentifier+"\""+
			((lastTypeExprArguments==null || lastTypeExprArguments.size()==0)?"":",new Class[]{"+expandArguments(lastTypeExprArguments,".class")+"}")+").invoke("+auxObject+(invocationLength-1)+","+
			(lastExprArguments!=null && lastExprArguments.size()!=0?"new Object[]{"+expandArguments(lastExprArguments)+"}":"(Object[])null")+");";
			}else{
			return "\t\tObject "+auxObject+(invocationLength)+"="+auxObject+(invocationLength-1)+".getClass().getField(\""+lastIdentifier+"\").get("+auxObject+(invocationLength-1)+");";
			}
	}

	private String expandArguments(ArrayList<String> argList){
		return expandArguments(argList,null);
	}
	/**
	 * Returns null, not "", for an empty list; callers test for null to omit the separating comma.
	 * For example, ["a","b"] with ".class" gives "a.class,b.class".
	 */
	private String expandArguments(ArrayList<String> argList, String sufix){
		String out =null;
		for(int i=0; i<argList.size(); i++){
			if(out==null) out = argList.get(i)+(sufix!=null?sufix:"");
			else out += ","+argList.get(i)+(sufix!=null?sufix:"");
		}
		return out;
	}
	
	/**
	 * Saves the declaration of the variable which is used to track each method
	 * @param identifier
	 * @param identifierType
	 */
	private void saveVariable(String identifier,String identifierType, boolean is_array, String block_name){
		// Redeclaring a name in the same block throws instead of overwriting.
		Variable type = variables.get(variableKey(block_name,identifier));
		if(type!=null) 
			throw new IllegalArgumentException("Another variable \""+type.getIdentifier()+"\" of the type \""+
				type.getType()+(type.isIs_array()?"[]":"")+"\" is already declared in the block \""+block_name+"\"");
		report("Save "+identifier+"::"+identifierType+" in the block \""+block_name+"\""+(is_array?" as an Array":""));
		variables.put(variableKey(block_name,identifier),new Variable(identifier,identifierType,is_array));
	}
	
	/**
	 * Find the type of an identifier of a variable for generating the meta
	 * reflective code
	 * @param identifier
	 * @return
	 */
	private String findVariableType(String identifier, String block_name){
		Variable type;
		//Exploring global variables
		type = 	variables.get(variableKey(blockName.get(0),identifier));
		if(type!=null){
			report("Finding "+identifier+" in the block \""+block_name+"\" as global class variable");
			return type.getType()+(type.isIs_array()?"[]":"");
		}
		//Exploring local variables
		type = 	variables.get(variableKey(block_name,identifier));
		if(type!=null){
			report("Finding "+identifier+" in the block \""+block_name+"\" as a local method variable");
			return type.getType()+(type.isIs_array()?"[]":"");
		}
		throw new IllegalArgumentException("Identifier "+identifier+" does not exists in the block \""+block_name+"\".");
	}
	
	/**
	 * The first operand's type stands for the whole expression; only "String" replaces it.
	 */
	private String evalExpressionType(String currentType, String opType){
		if(opType==null) throw new IllegalArgumentException("The type is not valid");
		if(currentType==null) return opType;
		if(opType.equals("String")) return "String";
		else return currentType;
	}
	/**
	 * Division promotes int to float and long to double, e.g. an int operand followed by "/" gives
	 * "float". Other operators keep the type.
	 */
	private String evalExpressionOperator(String currentType, String operator){
		if(operator==null) throw new IllegalArgumentException("The operator is not valid");
		if(operator.equals("/") && currentType!=null && currentType.equals("int")) return "float";
		else if(operator.equals("/") && currentType!=null && currentType.equals("long")) return "double";
		else return currentType;
	}
	
	/**
	 * Example: ("run","x") gives "run$x". A null part throws.
	 */
	private String variableKey(String block_name, String identifier){
		if(block_name==null || identifier==null) throw new IllegalArgumentException("Unable to generate the variable key: block_name="+block_name+" and identifier="+identifier);
		return block_name+"$"+identifier;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// Getters / Setters
	//////////////////////////////////////////////////////////////////////////////////
	public String getOutputDir() {
		return outputDir;
	}

	private void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//Auxiliary classes
	//////////////////////////////////////////////////////////////////////////////////
	protected class Variable{
		private String identifier;
		private String type;
		private boolean is_array;
		
		protected Variable(String identifier,String type,boolean is_array) {
			this.identifier = identifier;
			this.type = type;
			this.is_array = is_array;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getType() {
			return type;
		}

		public boolean isIs_array() {
			return is_array;
		}
	}
	
}
