/**
 * Java 6 recognizer for the Weaver. It only checks the syntax: Weaver reads the token stream
 * and counts the syntax errors. Token numbers that Weaver compares are fixed in
 * imports/WeaverTokens.tokens; white space and comments stay in the stream on the hidden channel.
 */
grammar Java;

options {
	backtrack=true;
	memoize=true;
	tokenVocab=WeaverTokens;
}

@parser::header { package rhp.aof4oop.framework.preproc; }
@lexer::header { package rhp.aof4oop.framework.preproc; }

// The end is tested, not matched: matching EOF would leave a second EOF token in the stream.
compilationUnit
	:	(annotation* 'package' qualifiedName ';')? importDeclaration* typeDeclaration* {input.LA(1)==EOF}?
	;

importDeclaration
	:	'import' 'static'? qualifiedName ('.' '*')? ';'
	;

typeDeclaration
	:	modifier* typeDefinition
	|	';'
	;

typeDefinition
	:	'class' Identifier typeParameters? ('extends' type)? ('implements' typeList)? classBody
	|	'interface' Identifier typeParameters? ('extends' typeList)? classBody
	|	'enum' Identifier ('implements' typeList)? '{' (enumConstant (',' enumConstant)*)? ','? (';' classBodyDeclaration*)? '}'
	|	'@' 'interface' Identifier classBody
	;

enumConstant
	:	annotation* Identifier arguments? classBody?
	;

modifier
	:	annotation | 'public' | 'protected' | 'private' | 'static' | 'abstract' | 'final'
	|	'native' | 'synchronized' | 'transient' | 'volatile' | 'strictfp'
	;

classBody
	:	'{' classBodyDeclaration* '}'
	;

classBodyDeclaration
	:	';'
	|	'static'? block
	|	modifier* memberDeclaration
	;

// Methods (and annotation type elements with a default), constructors, fields and member types.
memberDeclaration
	:	typeParameters? (type | 'void') Identifier formalParameters dims ('throws' typeList)? ('default' elementValue)? (block | ';')
	|	typeParameters? Identifier formalParameters ('throws' typeList)? block
	|	type variableDeclarator (',' variableDeclarator)* ';'
	|	typeDefinition
	;

typeParameters
	:	'<' Identifier ('extends' type ('&' type)*)? (',' Identifier ('extends' type ('&' type)*)?)* '>'
	;

type
	:	(classType | primitiveType) dims
	;

classType
	:	Identifier typeArguments? ('.' Identifier typeArguments?)*
	;

primitiveType
	:	'boolean' | 'char' | 'byte' | 'short' | 'int' | 'long' | 'float' | 'double'
	;

typeArguments
	:	'<' typeArgument (',' typeArgument)* '>'
	;

typeArgument
	:	type
	|	'?' (('extends' | 'super') type)?
	;

typeList
	:	type (',' type)*
	;

dims
	:	('[' ']')*
	;

variableDeclarator
	:	Identifier dims ('=' variableInitializer)?
	;

variableInitializer
	:	arrayInitializer
	|	expression
	;

arrayInitializer
	:	'{' (variableInitializer (',' variableInitializer)*)? ','? '}'
	;

formalParameters
	:	'(' (formalParameter (',' formalParameter)*)? ')'
	;

formalParameter
	:	variableModifier* type '...'? Identifier dims
	;

variableModifier
	:	'final' | annotation
	;

qualifiedName
	:	Identifier ('.' Identifier)*
	;

annotation
	:	'@' qualifiedName ('(' (Identifier '=' elementValue (',' Identifier '=' elementValue)* | elementValue)? ')')?
	;

elementValue
	:	conditionalExpression
	|	annotation
	|	'{' (elementValue (',' elementValue)*)? ','? '}'
	;

// Statements

block
	:	'{' blockStatement* '}'
	;

blockStatement
	:	localVariableDeclaration ';'
	|	modifier* typeDefinition
	|	statement
	;

localVariableDeclaration
	:	variableModifier* type variableDeclarator (',' variableDeclarator)*
	;

statement
	:	block
	|	'assert' expression (':' expression)? ';'
	|	'if' parExpression statement ('else' statement)?
	|	'for' '(' forControl ')' statement
	|	'while' parExpression statement
	|	'do' statement 'while' parExpression ';'
	|	'try' block (catchClause+ ('finally' block)? | 'finally' block)
	|	'switch' parExpression '{' (switchLabel+ blockStatement*)* '}'
	|	'synchronized' parExpression block
	|	'return' expression? ';'
	|	'throw' expression ';'
	|	('break' | 'continue') Identifier? ';'
	|	';'
	|	Identifier ':' statement
	|	expression ';'
	;

catchClause
	:	'catch' '(' formalParameter ')' block
	;

switchLabel
	:	'case' expression ':'
	|	'default' ':'
	;

forControl
	:	variableModifier* type Identifier ':' expression
	|	(localVariableDeclaration | expressionList)? ';' expression? ';' expressionList?
	;

// Expressions, from the loosest binding to the tightest

parExpression
	:	'(' expression ')'
	;

expressionList
	:	expression (',' expression)*
	;

expression
	:	conditionalExpression (assignmentOperator expression)?
	;

// ">" is a token of its own, so that nested type arguments can close with ">>".
assignmentOperator
	:	'=' | '+=' | '-=' | '*=' | '/=' | '&=' | '|=' | '^=' | '%=' | '<<=' | '>' '>' '>=' | '>' '>='
	;

conditionalExpression
	:	conditionalOrExpression ('?' expression ':' conditionalExpression)?
	;

conditionalOrExpression
	:	conditionalAndExpression ('||' conditionalAndExpression)*
	;

conditionalAndExpression
	:	inclusiveOrExpression ('&&' inclusiveOrExpression)*
	;

inclusiveOrExpression
	:	exclusiveOrExpression ('|' exclusiveOrExpression)*
	;

exclusiveOrExpression
	:	andExpression ('^' andExpression)*
	;

andExpression
	:	equalityExpression ('&' equalityExpression)*
	;

equalityExpression
	:	relationalExpression (('==' | '!=') relationalExpression)*
	;

relationalExpression
	:	shiftExpression (('<=' | '>=' | '<' | '>') shiftExpression | 'instanceof' type)*
	;

shiftExpression
	:	additiveExpression (('<<' | '>' '>' '>' | '>' '>') additiveExpression)*
	;

additiveExpression
	:	multiplicativeExpression (('+' | '-') multiplicativeExpression)*
	;

multiplicativeExpression
	:	unaryExpression (('*' | '/' | '%') unaryExpression)*
	;

unaryExpression
	:	('+' | '-' | '++' | '--') unaryExpression
	|	'(' primitiveType dims ')' unaryExpression
	|	unaryExpressionNotPlusMinus
	;

// A cast to a class type is not followed by "+" or "-": "(a) - b" is a subtraction.
unaryExpressionNotPlusMinus
	:	('~' | '!') unaryExpression
	|	'(' type ')' unaryExpressionNotPlusMinus
	|	primary selector* ('++' | '--')?
	;

primary
	:	parExpression
	|	literal
	|	'this' arguments?
	|	'super' (arguments | '.' typeArguments? Identifier arguments?)
	|	'new' creator
	|	typeArguments (Identifier | 'this' | 'super') arguments
	|	(type | 'void') '.' 'class'
	|	Identifier arguments?
	;

selector
	:	'.' typeArguments? Identifier arguments?
	|	'.' ('this' | 'class')
	|	'.' 'super' (arguments | '.' Identifier arguments?)
	|	'.' 'new' typeArguments? Identifier typeArguments? arguments classBody?
	|	'[' expression ']'
	;

creator
	:	typeArguments? classType arguments classBody?
	|	(classType | primitiveType) ('[' expression ']')+ dims
	|	(classType | primitiveType) dims arrayInitializer
	;

arguments
	:	'(' expressionList? ')'
	;

literal
	:	DecimalLiteral | HexLiteral | OctalLiteral | FloatingPointLiteral | CharacterLiteral | StringLiteral
	|	'true' | 'false' | 'null'
	;

// Tokens whose numbers Weaver compares; keywords come before Identifier.

PACKAGE : 'package';
SEMI : ';';
STATIC : 'static';
DOT : '.';
STAR : '*';
PUBLIC : 'public';
PROTECTED : 'protected';
PRIVATE : 'private';
CLASS : 'class';
COMMA : ',';
LBRACE : '{';
RBRACE : '}';
LBRACKET : '[';
RBRACKET : ']';
ASSIGN : '=';
BOOLEAN : 'boolean';
CHAR : 'char';
BYTE : 'byte';
SHORT : 'short';
INT : 'int';
LONG : 'long';
FLOAT : 'float';
DOUBLE : 'double';
LPAREN : '(';
RPAREN : ')';
PLUS : '+';
MINUS : '-';
SLASH : '/';
PERCENT : '%';

HexLiteral
	:	'0' ('x' | 'X') HexDigit+ ('l' | 'L')?
	;

DecimalLiteral
	:	('0' | '1'..'9' Digit*) ('l' | 'L')?
	;

OctalLiteral
	:	'0' ('0'..'7')+ ('l' | 'L')?
	;

FloatingPointLiteral
	:	Digit+ '.' Digit* Exponent? FloatSuffix?
	|	'.' Digit+ Exponent? FloatSuffix?
	|	Digit+ (Exponent FloatSuffix? | FloatSuffix)
	;

CharacterLiteral
	:	'\'' (EscapeSequence | ~('\'' | '\\' | '\r' | '\n')) '\''
	;

StringLiteral
	:	'"' (EscapeSequence | ~('"' | '\\' | '\r' | '\n'))* '"'
	;

fragment Digit : '0'..'9' ;
fragment HexDigit : Digit | 'a'..'f' | 'A'..'F' ;
fragment Exponent : ('e' | 'E') ('+' | '-')? Digit+ ;
fragment FloatSuffix : 'f' | 'F' | 'd' | 'D' ;

fragment
EscapeSequence
	:	'\\' ('b' | 't' | 'n' | 'f' | 'r' | '"' | '\'' | '\\')
	|	'\\' ('0'..'3') (options {greedy=true;}: '0'..'7' (options {greedy=true;}: '0'..'7')?)?
	|	'\\' ('4'..'7') (options {greedy=true;}: '0'..'7')?
	|	'\\' 'u'+ HexDigit HexDigit HexDigit HexDigit
	;

Identifier
	:	Letter (Letter | Digit)*
	;

fragment
Letter
	:	'$' | 'A'..'Z' | '_' | 'a'..'z' | '\u00c0'..'\ufffe'
	;

WS
	:	(' ' | '\r' | '\t' | '\u000C' | '\n')+ {$channel=HIDDEN;}
	;

COMMENT
	:	'/*' (options {greedy=false;}: .)* '*/' {$channel=HIDDEN;}
	;

LINE_COMMENT
	:	'//' ~('\n' | '\r')* {$channel=HIDDEN;}
	;

// Any other character becomes a token that no parser rule takes, so it counts as a syntax error.
ErrorChar
	:	.
	;
