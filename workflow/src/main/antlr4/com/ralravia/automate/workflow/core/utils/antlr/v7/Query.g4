/*
 * Relativity saved search criteria, as written by RelativityRestV1Client.handleConditions, for
 * example: [Custodian] is "Smith" and ([Date Sent] is_between 2020-01-01 - 2020-12-31 or [Tags] is_set)
 */
grammar Query;

searchCriteria : expression EOF ;

expression
    : expression logicalOperator expression                    # recursiveExpression
    | openBracket expression closeBracket                      # nestedExpression
    | field binaryOperator openCurly expression closeCurly     # objectExpression
    | field binaryOperator dateValue                           # dateExpression
    | field binaryOperator value                               # binaryExpression
    | field unaryOperator                                      # unaryExpression
    ;

field : BRACKETED ;

unaryOperator : 'is_set' | 'is_not_set' | 'is_logged_in' | 'is_not_logged_in' ;

binaryOperator
    : 'is' | 'is_not' | 'is_like' | 'is_not_like'
    | 'is_less_than' | 'is_less_than_or_equal_to' | 'is_greater_than' | 'is_greater_than_or_equal_to'
    | 'starts_with' | 'does_not_start_with' | 'ends_with' | 'does_not_end_with'
    | 'contains' | 'does_not_contain'
    | 'is_any_of_these' | 'is_none_of_these' | 'is_all_of_these' | 'is_not_all_of_these'
    | 'is_in' | 'is_before' | 'is_before_or_on' | 'is_after' | 'is_after_or_on'
    | 'is_between' | 'is_not_between'
    ;

value : VALUE | BRACKETED ;

dateValue
    : DATE | DATE '-' DATE | MONTH
    | THIS_WEEK | THIS_MONTH | NEXT_WEEK | LAST_WEEK | LAST_7_DAYS | LAST_30_DAYS
    ;

logicalOperator : AND | OR ;

openBracket : '(' ;
closeBracket : ')' ;
openCurly : '{' ;
closeCurly : '}' ;

AND : [aA] [nN] [dD] ;
OR : [oO] [rR] ;
THIS_WEEK : 'this week' ;
THIS_MONTH : 'this month' ;
NEXT_WEEK : 'next week' ;
LAST_WEEK : 'last week' ;
LAST_7_DAYS : 'the last 7 days' ;
LAST_30_DAYS : 'the last 30 days' ;
MONTH
    : 'January' | 'February' | 'March' | 'April' | 'May' | 'June' | 'July' | 'August'
    | 'September' | 'October' | 'November' | 'December'
    ;
DATE : DIGIT DIGIT DIGIT DIGIT '-' DIGIT DIGIT '-' DIGIT DIGIT ( 'T' DIGIT DIGIT ':' DIGIT DIGIT ( ':' DIGIT DIGIT ( '.' DIGIT+ )? )? 'Z'? )? ;
VALUE : '"' ~["]* '"' ;
BRACKETED : '[' ~[\]\r\n]* ']' ;
WS : [ \t\r\n]+ -> skip ;

fragment DIGIT : [0-9] ;
